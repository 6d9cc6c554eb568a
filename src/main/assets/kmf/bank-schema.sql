CREATE TABLE system_param (
  param_name TEXT PRIMARY KEY,
  param_value TEXT
);
CREATE TABLE module (
  id INTEGER PRIMARY KEY,
  name TEXT NOT NULL,
  iphone_icon TEXT NOT NULL,
  iphone_classname TEXT NOT NULL,
  sql TEXT NOT NULL,
  is_kaodian TEXT NOT NULL,
  type INTEGER NOT NULL,
  sort INTEGER
);
CREATE TABLE book (
  id INTEGER PRIMARY KEY,
  kind TEXT NOT NULL,
  dimname TEXT,
  name TEXT NOT NULL,
  type INTEGER NOT NULL,
  sort INTEGER
);
CREATE TABLE chapter (
  id INTEGER PRIMARY KEY,
  book_id INTEGER NOT NULL,
  name TEXT NOT NULL,
  sort INTEGER
);
CREATE TABLE test_type (
  test_type TEXT PRIMARY KEY,
  type_name TEXT NOT NULL
);
CREATE TABLE test (
  id INTEGER PRIMARY KEY,
  book_id INTEGER NOT NULL,
  chapter_id INTEGER NOT NULL,
  test_type TEXT NOT NULL,
  qus TEXT NOT NULL,
  html_qus TEXT,
  pic_qus TEXT,
  html_reference TEXT NOT NULL,
  pic_reference TEXT,
  sort INTEGER
);
CREATE TABLE test_ans (
  id INTEGER PRIMARY KEY,
  test_id INTEGER NOT NULL,
  ans TEXT NOT NULL,
  is_right INTEGER NOT NULL,
  sort INTEGER
);
