-- Schema of the schedule databases, the same for every language (build-res.sh runs it before each
-- schedule_<n>.sql). The tables and the view are what the SQL in the code reads.

CREATE TABLE Events (
  _id INTEGER PRIMARY KEY,
  title TEXT, subtitle TEXT, description TEXT,
  photo_suffix TEXT, photo_suffix2 TEXT, photo_credit TEXT, photo_credit2 TEXT,
  link1 TEXT, link2 TEXT, link3 TEXT, link4 TEXT, link5 TEXT, link6 TEXT,
  generic1 TEXT, generic2 TEXT, generic3 TEXT, generic4 TEXT, generic5 TEXT, generic6 TEXT,
  sort_order INTEGER,
  tags TEXT,
  discoverable INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE Artists (
  _id INTEGER PRIMARY KEY,
  title TEXT, subtitle TEXT, description TEXT,
  country TEXT, style TEXT,
  photo_suffix TEXT, photo_suffix2 TEXT, photo_credit TEXT, photo_credit2 TEXT,
  link1 TEXT, link2 TEXT, link3 TEXT, link4 TEXT, link5 TEXT, link6 TEXT,
  generic1 TEXT, generic2 TEXT, generic3 TEXT, generic4 TEXT, generic5 TEXT, generic6 TEXT,
  sort_order INTEGER,
  tags TEXT,
  discoverable INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE Venues (
  _id INTEGER PRIMARY KEY,
  title TEXT, subtitle TEXT, description TEXT,
  photo_suffix TEXT, photo_suffix2 TEXT, photo_credit TEXT, photo_credit2 TEXT,
  gps_latitude REAL, gps_longitude REAL,
  link1 TEXT, link2 TEXT, link3 TEXT, link4 TEXT, link5 TEXT, link6 TEXT,
  generic1 TEXT, generic2 TEXT, generic3 TEXT, generic4 TEXT, generic5 TEXT, generic6 TEXT,
  sort_order INTEGER,
  tags TEXT,
  can_associate_shows INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE Shows (
  _id INTEGER PRIMARY KEY,
  object_type INTEGER NOT NULL,
  object_id INTEGER NOT NULL,
  venue_id INTEGER REFERENCES Venues(_id),
  ref_date TEXT,
  date_start TEXT, time_start TEXT,
  date_end TEXT, time_end TEXT,
  sort_order INTEGER,
  tags TEXT,
  price TEXT,
  link_ticket TEXT
);
CREATE TABLE Performances (
  _id INTEGER PRIMARY KEY,
  show_id INTEGER NOT NULL REFERENCES Shows(_id),
  artist_id INTEGER NOT NULL REFERENCES Artists(_id),
  date_start TEXT, time_start TEXT,
  date_end TEXT, time_end TEXT
);
CREATE TABLE EventsTags  (object_id INTEGER NOT NULL, tag_id INTEGER NOT NULL);
CREATE TABLE ArtistsTags (object_id INTEGER NOT NULL, tag_id INTEGER NOT NULL);
CREATE TABLE ShowsTags   (object_id INTEGER NOT NULL, tag_id INTEGER NOT NULL);
CREATE TABLE VenuesTags  (object_id INTEGER NOT NULL, tag_id INTEGER NOT NULL);
CREATE TABLE Tags (
  _id INTEGER PRIMARY KEY,
  external_id TEXT,
  object_type INTEGER,
  title TEXT,
  color TEXT
);
CREATE TABLE VenueTags (
  _id INTEGER PRIMARY KEY,
  external_id TEXT,
  title TEXT,
  color TEXT,
  can_associate_shows INTEGER,
  image_suffix TEXT
);
CREATE TABLE AppConfiguration (config_key TEXT PRIMARY KEY, value TEXT);
CREATE TABLE MobileHomeScreen (date_start TEXT, feature_url TEXT);
CREATE TABLE Maps (
  _id INTEGER PRIMARY KEY,
  name TEXT,
  show_google_map INTEGER,
  center_latitude REAL, center_longitude REAL, center_radius INTEGER,
  friends_finder_activated INTEGER,
  sort_order INTEGER,
  has_overlay INTEGER,
  overlay_suffix TEXT
);
CREATE TABLE VenuesLocations (
  map_id INTEGER NOT NULL REFERENCES Maps(_id),
  venue_id INTEGER NOT NULL REFERENCES Venues(_id),
  latitude REAL, longitude REAL
);
CREATE VIEW ShowsExtended AS
  SELECT Shows._id, Shows.object_type, Shows.object_id, Shows.venue_id,
         Shows.ref_date, Shows.date_start, Shows.time_start, Shows.date_end, Shows.time_end,
         Shows.sort_order, Shows.tags,
         Events.title AS object_title, Events.subtitle AS object_subtitle,
         Events.photo_suffix AS object_photo_suffix,
         Events.link1 AS object_link1, Events.link2 AS object_link2, Events.link3 AS object_link3,
         Events.link4 AS object_link4, Events.link5 AS object_link5, Events.link6 AS object_link6,
         Events.discoverable AS object_discoverable
  FROM Shows JOIN Events ON Events._id = Shows.object_id
  WHERE Shows.object_type = 0
  UNION ALL
  SELECT Shows._id, Shows.object_type, Shows.object_id, Shows.venue_id,
         Shows.ref_date, Shows.date_start, Shows.time_start, Shows.date_end, Shows.time_end,
         Shows.sort_order, Shows.tags,
         Artists.title, Artists.subtitle, Artists.photo_suffix,
         Artists.link1, Artists.link2, Artists.link3, Artists.link4, Artists.link5, Artists.link6,
         Artists.discoverable
  FROM Shows JOIN Artists ON Artists._id = Shows.object_id
  WHERE Shows.object_type = 2;
-- texts of GOTextManager by id; a quantity text holds its forms as 'one|other'
CREATE TABLE Texts (_id INTEGER PRIMARY KEY, value TEXT);
-- colours of GOColorManager by key, '#AARRGGBB'
CREATE TABLE Colors (key TEXT PRIMARY KEY, value TEXT);
