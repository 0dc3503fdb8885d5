-- The recognition tags added later (onUpgrade to version 16).
INSERT INTO autotag_maps (priority, display_name, category, locale) VALUES
(100, '赤ちゃん', 'baby', 'ja'), (100, 'Baby', 'baby', NULL),
(101, 'スポーツ', 'sports', 'ja'), (101, 'Sports', 'sports', NULL),
(102, '海', 'marine', 'ja'), (102, 'Seaside', 'marine', NULL),
(103, 'アウトドア', 'outdoor', 'ja'), (103, 'Outdoors', 'outdoor', NULL),
(104, '成人式', '20thCeremony', 'ja'), (104, 'Coming-of-age ceremony', '20thCeremony', NULL),
(105, '紅葉', 'AutumnLeaves', 'ja'), (105, 'Autumn leaves', 'AutumnLeaves', NULL),
(106, 'お花見', 'CherryBlossom', 'ja'), (106, 'Cherry blossoms', 'CherryBlossom', NULL),
(107, '七五三', 'sitigosan', 'ja'), (107, 'Shichi-Go-San', 'sitigosan', NULL);--
