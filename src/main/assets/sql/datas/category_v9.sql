-- Categories of image recognition (ids of DBParams.CATEGORY_SCHOOL ... CATEGORY_MUSIC) and their
-- words. onUpgrade to version 14 has inserted the categories just before running this file.
INSERT OR IGNORE INTO categories (_id, name, order_id) VALUES (24, 'school', 16);--
INSERT OR IGNORE INTO categories (_id, name, order_id) VALUES (21, 'building', 17);--
INSERT OR IGNORE INTO categories (_id, name, order_id) VALUES (23, 'scenery', 18);--
INSERT OR IGNORE INTO categories (_id, name, order_id) VALUES (20, 'art', 19);--
INSERT OR IGNORE INTO categories (_id, name, order_id) VALUES (22, 'music', 20);--
INSERT INTO autoalbum_name_maps (category_id, name, priority, locale) VALUES
(24, '運動会', 17, 'ja'), (24, '入学式', 17, 'ja'), (24, '卒業式', 17, 'ja'), (24, 'School', 17, NULL),
(21, '建築', 18, 'ja'), (21, 'Building', 18, NULL),
(23, '景色', 19, 'ja'), (23, '紅葉', 19, 'ja'), (23, 'Scenery', 19, NULL),
(20, '美術館', 20, 'ja'), (20, 'Museum', 20, NULL),
(22, 'ライブ', 21, 'ja'), (22, 'コンサート', 21, 'ja'), (22, 'Concert', 21, NULL);--
