CREATE TABLE IF NOT EXISTS favorite (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  test_id TEXT NOT NULL,
  type TEXT NOT NULL,
  book_id TEXT,
  test_type TEXT,
  chapter_id TEXT,
  time TEXT
);
CREATE TABLE IF NOT EXISTS record (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  test_id TEXT NOT NULL,
  is_right TEXT NOT NULL,
  book_id TEXT,
  test_type TEXT,
  chapter_id TEXT,
  time TEXT DEFAULT CURRENT_TIMESTAMP
);
