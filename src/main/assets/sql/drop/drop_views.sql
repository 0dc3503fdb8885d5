-- onUpgrade drops the views first and makes them again from sql/viewcreate at the end.
DROP VIEW IF EXISTS v_recommend_albums;--
DROP VIEW IF EXISTS v_tags;--
DROP VIEW IF EXISTS v_photos;--
DROP VIEW IF EXISTS v_photos_with_directories;--
DROP VIEW IF EXISTS v_photos_with_imagerecognitions;--
DROP VIEW IF EXISTS v_shares;--
DROP VIEW IF EXISTS v_share_photos;--
DROP VIEW IF EXISTS v_share_histories;--
DROP VIEW IF EXISTS v_categories;--
DROP VIEW IF EXISTS v_album_place;--
DROP VIEW IF EXISTS v_tagdirectories;--
DROP VIEW IF EXISTS relation_tag_photo;--
DROP VIEW IF EXISTS additional_tags_meta;--
DROP VIEW IF EXISTS v_tags_with_divider;--
