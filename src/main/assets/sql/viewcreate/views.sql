-- Views of the app database, made after the tables on create and again after every upgrade.
-- Albums with their share state and their newest unread share history.
CREATE VIEW v_tags AS
SELECT t.*,
	(SELECT COUNT(*) FROM tag_directories d WHERE d.parent_id = t._id) AS has_share_directory,
	s.date_expired AS date_expired,
	s.is_share AS is_share,
	h._id AS history_id,
	h.username AS username,
	h.icon AS icon,
	h.icon_uri AS icon_uri,
	h.insert_count AS insert_count,
	h.delete_count AS delete_count
FROM tags t
LEFT JOIN shares s ON s._id = t.share_id
LEFT JOIN share_histories h ON h._id = (
	SELECT h2._id FROM share_histories h2
	WHERE h2.share_id = t.share_id AND h2.readed = 0
	ORDER BY h2.date_updated DESC, h2._id DESC LIMIT 1);--
-- Reminded albums: the columns of v_tags followed by remind_category and reminded_date.
CREATE VIEW v_recommend_albums AS
SELECT t.*, r.remind_category AS remind_category, r.reminded_date AS reminded_date
FROM reminder_albums r
INNER JOIN v_tags t ON t._id = r.album_id;--
-- One row per photo and album it belongs to.
CREATE VIEW v_photos AS
SELECT p.*, pt.tag_id AS tag_id, t.category AS category, t.share_id AS share_id,
	EXISTS (SELECT 1 FROM photo_tags f INNER JOIN tags ft ON ft._id = f.tag_id
		WHERE f.photo_id = p._id AND ft.priority = -90001) AS favorite
FROM photos p
INNER JOIN photo_tags pt ON pt.photo_id = p._id
INNER JOIN tags t ON t._id = pt.tag_id;--
-- The photos of an album, read after its child albums (directories) by media/with_directory.
CREATE VIEW v_photos_with_directories AS
SELECT * FROM v_photos;--
-- The photo-album pairs that image recognition sends, with the result rows they have got so far.
CREATE VIEW v_photos_with_imagerecognitions AS
SELECT ir._id AS _id, ir.cloud_id AS cloud_id, pt.tag_id AS tag_id, pt.photo_id AS photo_id,
	ir.tag AS tag, ir.score AS score, ir.character_recognition AS character_recognition,
	ir.character_recognition_fixed AS character_recognition_fixed, ir.poi_name AS poi_name,
	ir.distance AS distance, ir.category_name AS category_name, ir.checkin_count AS checkin_count,
	ir.locale AS locale, ir.in_process AS in_process,
	t.priority AS priority, t.name AS name, t.category AS category, t.date_created AS date_created,
	p.data AS data, p.media_flag AS media_flag, p.date_added AS date_added,
	p.latitude AS latitude, p.longitude AS longitude
FROM photo_tags pt
INNER JOIN photos p ON p._id = pt.photo_id
INNER JOIN tags t ON t._id = pt.tag_id
LEFT JOIN image_recognitions ir ON ir.photo_id = pt.photo_id AND ir.tag_id = pt.tag_id
WHERE t.priority IN (-1, 1, 1000, 1001, 2000) AND p.media_flag IN (0, 10000, 20000);--
-- Photos with their album relation, as the album meta refresh and the service providers read them.
CREATE VIEW relation_tag_photo AS
SELECT pt.tag_id AS tag_id, pt.photo_id AS photo_id, p.*
FROM photo_tags pt
INNER JOIN photos p ON p._id = pt.photo_id;--
-- Shares with the album that holds them (tag_id), its parent album and the names shared with.
CREATE VIEW v_shares AS
SELECT s.*, t._id AS tag_id, t.name AS name, d.parent_id AS parent_id,
	(SELECT group_concat(u.username, ', ') FROM shared_users u WHERE u.share_id = s._id) AS username
FROM shares s
INNER JOIN tags t ON t.share_id = s._id
LEFT JOIN tag_directories d ON d.tag_id = t._id;--
-- The photos of each album (tag_id) that may be sent from it, videos left out, with the album's
-- share and the photo's id on the share server once it is shared.
CREATE VIEW v_share_photos AS
SELECT p.*, pt.tag_id AS tag_id, t.share_id AS share_id, ps.server_photo_id AS server_photo_id
FROM photo_tags pt
INNER JOIN photos p ON p._id = pt.photo_id
INNER JOIN tags t ON t._id = pt.tag_id
LEFT JOIN photo_shares ps ON ps.photo_id = p._id AND ps.share_id = t.share_id
WHERE p.media_flag NOT IN (1, 10001, 20001);--
CREATE VIEW v_share_histories AS
SELECT h.*, t._id AS tag_id
FROM share_histories h
LEFT JOIN tags t ON t.share_id = h.share_id;--
CREATE VIEW v_categories AS
SELECT c._id AS _id, c.name AS name, c.order_id AS order_id, COUNT(t._id) AS _count
FROM categories c
LEFT JOIN tags t ON t.category % 10000 = c._id
GROUP BY c._id;--
-- Albums once per place (tile) their photos were taken at.
CREATE VIEW v_album_place AS
SELECT t.*, ap.tile_x AS tile_x, ap.tile_y AS tile_y, ap.country AS country,
	ap.prefecture AS prefecture, ap.city AS city
FROM album_places ap
INNER JOIN tags t ON t._id = ap.album_id;--
CREATE VIEW v_tagdirectories AS
SELECT d.*, t.name AS name
FROM tag_directories d
LEFT JOIN tags t ON t._id = d.tag_id;--
