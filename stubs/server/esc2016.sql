-- The past sample congress (server id 102, localId 2), 27-31 August 2016.
BEGIN TRANSACTION;

INSERT INTO image_data (id, image_link, image_location) VALUES (1, NULL, NULL), (2, NULL, NULL), (3, NULL, NULL);
INSERT INTO image_bytes (id, image_bytes, image_name) VALUES
  (1, '{PNG:200x200}', 'esc2016_logo.png'),
  (2, '{PNG:800x600}', 'map_fiera.png'),
  (3, '{PNG:160x80}', 'logo_cardiopharm.png');

INSERT INTO contactinfo (id, name, familyname, email, phone, link) VALUES
  (1, 'ESC', 'Congress office', 'congress@esc2016.example', '+33 4 92 94 76 00', 'Les Templiers, Sophia Antipolis'),
  (2, 'Giulia', 'Bianchi', 'giulia.bianchi@uniroma.example', '+39 06 4991 0000', 'Sapienza University of Rome'),
  (3, 'Thomas', 'Berg', 'thomas.berg@charite.example', '', 'Charité Berlin'),
  (4, 'CardioPharm', 'Medical affairs', 'medical@cardiopharm.example', '+41 61 000 00 00', 'Basel');

INSERT INTO venueinfo (id, name, description, link) VALUES
  (1, 'Fiera di Roma', 'Via Portuense 1645. Shuttle buses from Termini station every 15 minutes.', 'http://localhost/pages/map-fiera-di-roma');

INSERT INTO congress (id, name, start_time, end_time, logo_id, contactinfo_id, venueinfo_id) VALUES
  (2, 'ESC Congress 2016', '2016-08-27 00:00:00', '2016-08-31 18:00:00', 1, 1, 1);
INSERT INTO cedescription (id, name, longname, start_date, end_date, description, logo_id) VALUES
  (1, 'ESC 2016', 'ESC Congress 2016 Scientific Programme', '2016-08-27 00:00:00', '2016-08-31 18:00:00',
   '<p>The congress of the European Society of Cardiology.</p>', 1);
INSERT INTO conference (id, congress_id, cedescription_id) VALUES (1, 2, 1);

INSERT INTO map (id, image_data_id) VALUES (1, 2);
INSERT INTO region (id, map_id, coordinates) VALUES (1, 1, '2;40,40,380,300'), (2, 1, '2;420,40,760,300');
INSERT INTO place (id, name, description, region_id, venueinfo_id) VALUES
  (1, 'Rome - Main Auditorium', 'Pavilion 8', 1, 1), (2, 'Milan - Village 1', 'Pavilion 9', 2, 1);

INSERT INTO tsession (id, name, abstract, description, start_time, end_time, place_id) VALUES
  (1, 'Hot Line I', 'Late-breaking trials.', 'Results of four randomised trials.', '2016-08-28 08:30:00', '2016-08-28 10:00:00', 1),
  (2, 'Heart Failure Update', 'What is new in heart failure.', 'The 2016 guidelines.', '2016-08-29 11:00:00', '2016-08-29 12:30:00', 2);
INSERT INTO agenda (conference_id, session_id) VALUES (1, 1), (1, 2);
INSERT INTO track (id, description) VALUES (1, 'Clinical trials'), (2, 'Heart failure');
INSERT INTO session_track (session_id, track_id) VALUES (1, 1), (2, 2);
INSERT INTO person (id, contactinfo_id, photo_id) VALUES (1, 2, NULL), (2, 3, NULL);
INSERT INTO session_person (session_id, person_id) VALUES (1, 1), (2, 2);
INSERT INTO event (id, session_id, title, abstract, start_time, end_time, sort_index, rating) VALUES
  (1, 1, 'A Trial of Early Rhythm Control', 'A randomised trial in 2,000 patients.', '2016-08-28 08:30:00', '2016-08-28 09:15:00', 1, 0),
  (2, 2, 'The 2016 Heart Failure Guidelines', 'The main changes explained.', '2016-08-29 11:00:00', '2016-08-29 12:00:00', 1, 0);
INSERT INTO personrole (id, description) VALUES (1, 'Author'), (2, 'Speaker'), (3, 'Discussant');
INSERT INTO event_person (event_id, person_id, personrole_id, sort_index) VALUES
  (1, 1, 2, 1), (1, 1, 1, 1), (1, 2, 1, 2), (2, 2, 2, 1), (2, 2, 1, 1);
INSERT INTO document (event_id, name, link) VALUES (2, 'Guidelines (PDF)', 'http://localhost/documents/hf-guidelines-2016.pdf');

INSERT INTO infotype (id, description, other) VALUES (1, 'Venue', 0), (2, 'Hotels', 1), (3, 'Registration', 2);
INSERT INTO information (id, name, description, link) VALUES
  (1, 'Fiera di Roma', 'Registration in the East entrance hall.', ''),
  (2, 'Hotel Roma Fiera', 'Next to the venue.', 'http://localhost/pages/hotel-roma-fiera'),
  (3, 'Badges', 'Badges are sent by e-mail before the congress.', '');
INSERT INTO info (id, infotype_id, information_id, location_id) VALUES (1, 1, 1, NULL), (2, 2, 2, NULL), (3, 3, 3, NULL);
INSERT INTO congress_info (congress_id, info_id) VALUES (2, 1), (2, 2), (2, 3);

INSERT INTO institution (id, name, longname, description, link, logo_id, contactinfo_id) VALUES
  (1, 'CardioPharm', 'CardioPharm SA', 'Cardiovascular medicines.', 'http://localhost/pages/cardiopharm', 3, 4);
INSERT INTO sponsortype (id, description) VALUES (1, 'Sponsor');
INSERT INTO sponsor (institution_id, cedescription_id, sponsortype_id, sortorder_id) VALUES (1, 1, 1, 1);

COMMIT;
