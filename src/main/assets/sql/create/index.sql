-- Indexes. onCreate runs this file twice (with the folder and on its own) and onUpgrade from
-- version 13 already made the image_recognitions ones, so every index is IF NOT EXISTS.
CREATE INDEX IF NOT EXISTS idx_image_recognition_tag ON image_recognitions (tag_id);--
CREATE INDEX IF NOT EXISTS idx_image_recognition_photo ON image_recognitions (photo_id);--
CREATE INDEX IF NOT EXISTS idx_photo_tags_photo ON photo_tags (photo_id);--
CREATE INDEX IF NOT EXISTS idx_tags_date_base ON tags (date_base);--
