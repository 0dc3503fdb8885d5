-- Album categories (ids of DBParams.CATEGORY_*) and the words that give an event or album title
-- its category (autoalbum_name_maps; the lowest priority wins). onUpgrade from version 2 runs this
-- file again after emptying autoalbum_name_maps, so the categories are INSERT OR IGNORE.
INSERT OR IGNORE INTO categories (_id, name, order_id) VALUES (0, 'other', 999);--
INSERT OR IGNORE INTO categories (_id, name, order_id) VALUES (1, 'events', 1);--
INSERT OR IGNORE INTO categories (_id, name, order_id) VALUES (2, 'goingout', 2);--
INSERT OR IGNORE INTO categories (_id, name, order_id) VALUES (3, 'anniversary', 3);--
INSERT OR IGNORE INTO categories (_id, name, order_id) VALUES (4, 'wedding', 4);--
INSERT OR IGNORE INTO categories (_id, name, order_id) VALUES (5, 'business_work', 5);--
INSERT OR IGNORE INTO categories (_id, name, order_id) VALUES (6, 'meal', 6);--
INSERT OR IGNORE INTO categories (_id, name, order_id) VALUES (7, 'sports', 7);--
INSERT OR IGNORE INTO categories (_id, name, order_id) VALUES (8, 'birthday', 8);--
INSERT OR IGNORE INTO categories (_id, name, order_id) VALUES (9, 'party', 9);--
INSERT OR IGNORE INTO categories (_id, name, order_id) VALUES (10, 'travel', 10);--
INSERT OR IGNORE INTO categories (_id, name, order_id) VALUES (11, 'family', 11);--
INSERT OR IGNORE INTO categories (_id, name, order_id) VALUES (12, 'animal', 12);--
INSERT OR IGNORE INTO categories (_id, name, order_id) VALUES (13, 'hobby', 13);--
INSERT OR IGNORE INTO categories (_id, name, order_id) VALUES (14, 'friend', 14);--
INSERT OR IGNORE INTO categories (_id, name, order_id) VALUES (15, 'lover', 15);--
INSERT OR IGNORE INTO categories (_id, name, order_id) VALUES (16, 'memo', 16);--
INSERT INTO autoalbum_name_maps (category_id, name, priority, locale) VALUES
(8, '誕生日', 1, 'ja'), (8, 'Birthday', 1, NULL),
(4, '結婚式', 2, 'ja'), (4, 'Wedding', 2, NULL),
(3, '記念日', 3, 'ja'), (3, 'Anniversary', 3, NULL),
(9, 'パーティ', 4, 'ja'), (9, 'Party', 4, NULL),
(1, 'イベント', 5, 'ja'), (1, 'Event', 5, NULL),
(10, '旅行', 6, 'ja'), (10, 'Travel', 6, NULL), (10, 'Trip', 6, NULL),
(7, 'スポーツ', 7, 'ja'), (7, 'Sports', 7, NULL),
(6, 'グルメ', 8, 'ja'), (6, 'ランチ', 8, 'ja'), (6, 'Dinner', 8, NULL), (6, 'Lunch', 8, NULL),
(5, '仕事', 9, 'ja'), (5, '会議', 9, 'ja'), (5, 'Meeting', 9, NULL), (5, 'Work', 9, NULL),
(2, 'おでかけ', 10, 'ja'), (2, 'Going out', 10, NULL),
(13, '趣味', 11, 'ja'), (13, 'Hobby', 11, NULL),
(11, '家族', 12, 'ja'), (11, 'family', 12, NULL),
(14, '友達', 13, 'ja'), (14, 'Friends', 13, NULL),
(15, 'デート', 14, 'ja'), (15, 'Dating', 14, NULL),
(12, '動物園', 15, 'ja'), (12, 'Zoo', 15, NULL),
(16, 'メモ', 16, 'ja'), (16, 'Memo', 16, NULL);--
