-- The two system albums: 0 holds every photo (the sync links each photo to it), 1 the favorites.
-- A very large date_base keeps them ahead of the dated albums.
INSERT INTO tags (_id, name, priority, category, date_base) VALUES (0, 'SYSTEM ALL', -90000, -90000, 92233720368541);--
INSERT INTO tags (_id, name, priority, category, date_base) VALUES (1, 'SYSTEM FAVORITE', -90001, -90001, 92233720368540);--
