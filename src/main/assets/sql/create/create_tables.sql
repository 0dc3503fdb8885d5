-- Tables of the app database (jsphoto_v6.db) at DATABASE_VERSION 17. Each statement ends with a
-- semicolon followed by two dashes, the delimiter BaseDatabaseConnection splits on. The files of
-- this folder run in name order, so this one runs before index.sql.
CREATE TABLE photos (
	_id INTEGER PRIMARY KEY,
	data TEXT,
	date_added INTEGER,
	readed INTEGER DEFAULT 0,
	media_flag INTEGER DEFAULT 0,
	cloud_id TEXT,
	latitude TEXT,
	longitude TEXT,
	summary TEXT,
	video_data TEXT,
	album_cloud_id TEXT,
	place_id INTEGER,
	country TEXT,
	prefecture TEXT,
	city TEXT,
	tile_x INTEGER,
	tile_y INTEGER,
	datetaken_type INTEGER
);--
-- Ids of the photos of the linked services (Picasa, Facebook) are drawn from this sequence.
CREATE TABLE photo_sequence (
	_id INTEGER PRIMARY KEY AUTOINCREMENT
);--
-- Albums. _id 0 is the album of all photos, _id 1 the favorites (sql/datas/album.sql).
CREATE TABLE tags (
	_id INTEGER PRIMARY KEY,
	name TEXT,
	priority INTEGER,
	category INTEGER,
	data TEXT,
	date_base INTEGER,
	date_added INTEGER,
	share_id INTEGER,
	media_flag INTEGER,
	_count INTEGER DEFAULT 0,
	readed INTEGER,
	cloud_id TEXT UNIQUE,
	date_updated INTEGER,
	child_count INTEGER,
	date_photo_min INTEGER,
	date_photo_max INTEGER,
	place TEXT,
	date_shown INTEGER,
	date_reminded INTEGER,
	manual_slideshow INTEGER,
	movie_only INTEGER,
	date_created INTEGER
);--
CREATE TABLE photo_tags (
	_id INTEGER PRIMARY KEY,
	tag_id INTEGER NOT NULL,
	photo_id INTEGER NOT NULL,
	UNIQUE (tag_id, photo_id)
);--
-- A shared album received from a friend (tag_id) hangs under the album it was made from.
CREATE TABLE tag_directories (
	_id INTEGER PRIMARY KEY,
	tag_id INTEGER NOT NULL,
	parent_id INTEGER NOT NULL
);--
CREATE TABLE shares (
	_id INTEGER PRIMARY KEY,
	date_added INTEGER,
	parent_username TEXT,
	date_expired INTEGER,
	message TEXT,
	usercount INTEGER,
	is_self INTEGER,
	is_share INTEGER NOT NULL DEFAULT 1
);--
CREATE TABLE shared_users (
	_id INTEGER PRIMARY KEY,
	share_id INTEGER NOT NULL,
	username TEXT,
	usercount INTEGER
);--
CREATE TABLE share_histories (
	_id INTEGER PRIMARY KEY,
	share_id INTEGER NOT NULL,
	date_updated INTEGER,
	username TEXT,
	icon INTEGER,
	icon_uri TEXT,
	insert_count INTEGER DEFAULT 0,
	delete_count INTEGER DEFAULT 0,
	readed INTEGER DEFAULT 0
);--
CREATE TABLE photo_shares (
	_id INTEGER PRIMARY KEY,
	photo_id INTEGER NOT NULL,
	share_id INTEGER NOT NULL,
	server_photo_id INTEGER
);--
CREATE TABLE categories (
	_id INTEGER PRIMARY KEY,
	name TEXT,
	order_id INTEGER
);--
CREATE TABLE autoalbum_name_maps (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	category_id INTEGER NOT NULL,
	name TEXT NOT NULL,
	priority INTEGER NOT NULL,
	locale TEXT
);--
CREATE TABLE reminder_albums (
	_id INTEGER PRIMARY KEY,
	album_id INTEGER NOT NULL,
	remind_category INTEGER NOT NULL,
	reminded_date INTEGER NOT NULL
);--
CREATE TRIGGER trg_on_delete_tags AFTER DELETE ON tags FOR EACH ROW BEGIN DELETE FROM reminder_albums WHERE album_id = OLD._id; END;--
CREATE TABLE reminder_ignore_albums (
	_id INTEGER PRIMARY KEY,
	album_id INTEGER NOT NULL,
	reminded_date INTEGER NOT NULL
);--
CREATE TABLE photo_memos (
	_id INTEGER PRIMARY KEY,
	photo_id INTEGER NOT NULL,
	memo TEXT NOT NULL
);--
-- Calendars whose events are left out of album naming.
CREATE TABLE calendar_ignore (
	_id INTEGER PRIMARY KEY,
	calendar_id INTEGER,
	name TEXT,
	account_name TEXT,
	account_type TEXT,
	calendar_displayName TEXT,
	owner_account TEXT,
	ignore_flag INTEGER,
	calendar_check INTEGER
);--
CREATE TABLE album_places (
	_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
	album_id INTEGER NOT NULL,
	tile_x INTEGER NOT NULL,
	tile_y INTEGER NOT NULL,
	country TEXT,
	prefecture TEXT,
	city TEXT,
	UNIQUE (album_id, tile_x, tile_y)
);--
CREATE TABLE image_recognitions (
	_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
	cloud_id INTEGER NOT NULL,
	tag_id INTEGER NOT NULL,
	photo_id INTEGER NOT NULL,
	tag TEXT,
	score REAL,
	in_process INTEGER NOT NULL DEFAULT 1,
	character_recognition TEXT,
	poi_name TEXT,
	distance REAL,
	category_name TEXT,
	checkin_count INTEGER,
	locale TEXT,
	character_recognition_fixed INTEGER
);--
CREATE TABLE autotag_maps (
	_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
	priority INTEGER NOT NULL,
	display_name TEXT,
	estimation_name TEXT,
	category TEXT,
	poi_category TEXT,
	location INTEGER,
	dates TEXT,
	season TEXT,
	text TEXT,
	plan TEXT,
	twitter INTEGER NOT NULL DEFAULT 0,
	locale TEXT
);--
