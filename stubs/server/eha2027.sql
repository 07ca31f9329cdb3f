-- The upcoming sample congress (server id 103, localId 3), in 30 days.
BEGIN TRANSACTION;

INSERT INTO image_data (id, image_link, image_location) VALUES (1, NULL, NULL);
INSERT INTO image_bytes (id, image_bytes, image_name) VALUES (1, '{PNG:200x200}', 'eha2027_logo.png');
INSERT INTO contactinfo (id, name, familyname, email, phone, link) VALUES
  (1, 'EHA', 'Summer school office', 'school@eha2027.example', '+48 58 523 00 00', 'ul. Bażyńskiego 1, Gdańsk'),
  (2, 'Maria', 'Nowak', 'maria.nowak@ug.example', '', 'University of Gdańsk');
INSERT INTO venueinfo (id, name, description, link) VALUES
  (1, 'University of Gdańsk', 'Faculty of Economics, Sopot campus.', 'http://localhost/pages/map-university-of-gdansk');
INSERT INTO congress (id, name, start_time, end_time, logo_id, contactinfo_id, venueinfo_id) VALUES
  (3, 'EHA 2027 Summer School', '{D+30} 00:00:00', '{D+32} 18:00:00', 1, 1, 1);
INSERT INTO cedescription (id, name, longname, start_date, end_date, description, logo_id) VALUES
  (1, 'EHA 2027', 'EHA 2027 Summer School in Economic History', '{D+30} 00:00:00', '{D+32} 18:00:00',
   '<p>Three days of lectures and workshops.</p>', 1);
INSERT INTO conference (id, congress_id, cedescription_id) VALUES (1, 3, 1);
INSERT INTO place (id, name, description, region_id, venueinfo_id) VALUES (1, 'Lecture Hall 1', 'Ground floor', NULL, 1);
INSERT INTO tsession (id, name, abstract, description, start_time, end_time, place_id) VALUES
  (1, 'Opening Lecture', 'Why economic history matters.', 'Welcome and opening lecture.', '{D+30} 10:00:00', '{D+30} 11:30:00', 1);
INSERT INTO agenda (conference_id, session_id) VALUES (1, 1);
INSERT INTO person (id, contactinfo_id, photo_id) VALUES (1, 2, NULL);
INSERT INTO session_person (session_id, person_id) VALUES (1, 1);
INSERT INTO event (id, session_id, title, abstract, start_time, end_time, sort_index, rating) VALUES
  (1, 1, 'Hanseatic Trade and Credit', 'Credit networks of Baltic merchants.', '{D+30} 10:15:00', '{D+30} 11:15:00', 1, 0);
INSERT INTO personrole (id, description) VALUES (1, 'Author'), (2, 'Speaker'), (3, 'Discussant');
INSERT INTO event_person (event_id, person_id, personrole_id, sort_index) VALUES (1, 1, 2, 1), (1, 1, 1, 1);
INSERT INTO infotype (id, description, other) VALUES (1, 'Venue', 0);
INSERT INTO information (id, name, description, link) VALUES (1, 'Sopot campus', 'Armii Krajowej 119/121, Sopot.', '');
INSERT INTO info (id, infotype_id, information_id, location_id) VALUES (1, 1, 1, NULL);
INSERT INTO congress_info (congress_id, info_id) VALUES (3, 1);

COMMIT;
