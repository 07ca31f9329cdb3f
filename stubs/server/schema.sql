-- Schema of a congress database as the app reads it; the stand-in server runs it before <name>.sql.
CREATE TABLE image_data (id INTEGER PRIMARY KEY, image_link TEXT, image_location TEXT);
CREATE TABLE image_bytes (id INTEGER PRIMARY KEY, image_bytes TEXT, image_name TEXT NOT NULL);
CREATE TABLE contactinfo (id INTEGER PRIMARY KEY, name TEXT, familyname TEXT, email TEXT, phone TEXT, link TEXT);
CREATE TABLE venueinfo (id INTEGER PRIMARY KEY, name TEXT, description TEXT, link TEXT);
CREATE TABLE congress (id INTEGER PRIMARY KEY, name TEXT, start_time TEXT, end_time TEXT, logo_id INTEGER,
  contactinfo_id INTEGER, venueinfo_id INTEGER);
CREATE TABLE cedescription (id INTEGER PRIMARY KEY, name TEXT, longname TEXT, start_date TEXT, end_date TEXT,
  description TEXT, logo_id INTEGER);
CREATE TABLE conference (id INTEGER PRIMARY KEY, congress_id INTEGER, cedescription_id INTEGER);
CREATE TABLE map (id INTEGER PRIMARY KEY, image_data_id INTEGER);
CREATE TABLE region (id INTEGER PRIMARY KEY, map_id INTEGER, coordinates TEXT);
CREATE TABLE place (id INTEGER PRIMARY KEY, name TEXT, description TEXT, region_id INTEGER, venueinfo_id INTEGER);
CREATE TABLE tsession (id INTEGER PRIMARY KEY, name TEXT, abstract TEXT, description TEXT, start_time TEXT,
  end_time TEXT, place_id INTEGER);
CREATE TABLE agenda (conference_id INTEGER, session_id INTEGER);
CREATE TABLE track (id INTEGER PRIMARY KEY, description TEXT);
CREATE TABLE session_track (session_id INTEGER, track_id INTEGER);
CREATE TABLE person (id INTEGER PRIMARY KEY, contactinfo_id INTEGER, photo_id INTEGER);
CREATE TABLE session_person (session_id INTEGER, person_id INTEGER);
CREATE TABLE event (id INTEGER PRIMARY KEY, session_id INTEGER, title TEXT, abstract TEXT, start_time TEXT,
  end_time TEXT, sort_index INTEGER, rating REAL);
CREATE TABLE personrole (id INTEGER PRIMARY KEY, description TEXT);
CREATE TABLE event_person (event_id INTEGER, person_id INTEGER, personrole_id INTEGER, sort_index INTEGER);
CREATE TABLE document (event_id INTEGER, name TEXT, link TEXT);
CREATE TABLE videostream (id INTEGER PRIMARY KEY, videolink TEXT);
CREATE TABLE event_videostream (event_id INTEGER, videostream_id INTEGER);
CREATE TABLE session_videostream (session_id INTEGER, videostream_id INTEGER);
CREATE TABLE infotype (id INTEGER PRIMARY KEY, description TEXT, other INTEGER);
CREATE TABLE information (id INTEGER PRIMARY KEY, name TEXT, description TEXT, link TEXT);
CREATE TABLE location (id INTEGER PRIMARY KEY, map_url TEXT);
CREATE TABLE info (id INTEGER PRIMARY KEY, infotype_id INTEGER, information_id INTEGER, location_id INTEGER);
CREATE TABLE congress_info (congress_id INTEGER, info_id INTEGER);
CREATE TABLE institution (id INTEGER PRIMARY KEY, name TEXT, longname TEXT, description TEXT, link TEXT,
  logo_id INTEGER, contactinfo_id INTEGER);
CREATE TABLE institution_info (institution_id INTEGER, info_id INTEGER);
CREATE TABLE cedescription_institution (cedescription_id INTEGER, institution_id INTEGER);
CREATE TABLE sponsortype (id INTEGER PRIMARY KEY, description TEXT);
CREATE TABLE sponsor (institution_id INTEGER, cedescription_id INTEGER, sponsortype_id INTEGER, sortorder_id INTEGER);
CREATE TABLE exhibition (id INTEGER PRIMARY KEY, congress_id INTEGER, cedescription_id INTEGER, venueinfo_id INTEGER);
CREATE TABLE exhibition_extra (id INTEGER PRIMARY KEY, extra_json TEXT);
CREATE TABLE stand (id INTEGER PRIMARY KEY, name TEXT, stand_no TEXT, abstract TEXT, logo_id INTEGER, region_id INTEGER,
  contactinfo_id INTEGER, institution_id INTEGER);
CREATE TABLE exhibition_stand (exhibition_id INTEGER, stand_id INTEGER);
CREATE TABLE stand_info (stand_id INTEGER, info_id INTEGER);
CREATE TABLE stand_person (stand_id INTEGER, person_id INTEGER);
CREATE TABLE twitter_feed (id INTEGER PRIMARY KEY, congress_id INTEGER, name TEXT, type TEXT);
CREATE TABLE planner_session (session_id INTEGER);
CREATE TABLE planner_event (event_id INTEGER);
CREATE TABLE planner_stand (stand_id INTEGER);
CREATE INDEX agenda_session ON agenda (session_id);
CREATE INDEX agenda_conference ON agenda (conference_id);
CREATE INDEX session_person_session ON session_person (session_id);
CREATE INDEX session_track_session ON session_track (session_id);
CREATE INDEX event_session ON event (session_id);
CREATE INDEX event_person_event ON event_person (event_id);
CREATE INDEX event_person_person ON event_person (person_id);
CREATE INDEX person_contactinfo ON person (contactinfo_id);
CREATE INDEX exhibition_stand_exhibition ON exhibition_stand (exhibition_id);
