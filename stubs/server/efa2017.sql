-- The running sample congress (server id 101, localId 1): today and tomorrow.
-- The stand-in server replaces {D+n} with the date n days from today and {PNG:WxH} with a blank picture.
BEGIN TRANSACTION;

INSERT INTO image_data (id, image_link, image_location) VALUES
  (1, NULL, NULL), (2, NULL, NULL), (3, NULL, NULL), (4, NULL, NULL), (5, NULL, NULL), (6, NULL, NULL),
  (7, NULL, NULL), (8, NULL, NULL), (9, NULL, NULL), (10, NULL, NULL), (11, NULL, NULL), (12, NULL, NULL),
  (13, NULL, NULL);
INSERT INTO image_bytes (id, image_bytes, image_name) VALUES
  (1, '{PNG:200x200}', 'efa2017_logo.png'),
  (2, '{PNG:120x120}', 'conference_main.png'),
  (3, '{PNG:120x120}', 'conference_workshop.png'),
  (4, '{PNG:800x600}', 'map_ground_floor.png'),
  (5, '{PNG:800x600}', 'map_first_floor.png'),
  (6, '{PNG:96x96}', 'photo_kowalska.png'),
  (7, '{PNG:96x96}', 'photo_dubois.png'),
  (8, '{PNG:160x80}', 'logo_nordbank.png'),
  (9, '{PNG:160x80}', 'logo_dataquant.png'),
  (10, '{PNG:160x80}', 'logo_university.png'),
  (11, '{PNG:160x80}', 'logo_fintech_hub.png'),
  (12, '{PNG:120x120}', 'stand_nordbank.png'),
  (13, '{PNG:120x120}', 'stand_dataquant.png');

INSERT INTO contactinfo (id, name, familyname, email, phone, link) VALUES
  (1, 'Congress', 'Secretariat', 'secretariat@efa2017.example', '+48 12 663 10 00', 'ul. Krupnicza 33, 31-123 Kraków'),
  (2, 'Anna', 'Kowalska', 'anna.kowalska@uni.example', 'Jagiellonian University<br />Office 2.14', 'http://localhost/pages/kowalska'),
  (3, 'Marc', 'Dubois', 'marc.dubois@hec.example', 'HEC Paris', 'http://localhost/pages/dubois'),
  (4, 'Sofia', 'Rossi', 'sofia.rossi@bocconi.example', 'Bocconi University', ''),
  (5, 'Jan', 'Novák', 'jan.novak@cuni.example', 'Charles University', 'http://localhost/pages/novak'),
  (6, 'Elena', 'García', 'elena.garcia@uc3m.example', 'Universidad Carlos III de Madrid', ''),
  (7, 'Peter', 'Schmidt', 'peter.schmidt@nordbank.example', 'Nordbank AG, Frankfurt', 'http://localhost/pages/nordbank'),
  (8, 'Laura', 'Meyer', 'laura.meyer@dataquant.example', 'DataQuant Analytics, London', 'http://localhost/pages/dataquant'),
  (9, 'Nordbank', 'Press office', 'press@nordbank.example', '+49 69 1234 0000', 'Taunusanlage 1, Frankfurt'),
  (10, 'DataQuant', 'Sales', 'sales@dataquant.example', '+44 20 7946 0001', '1 Finsbury Square, London'),
  (11, 'FinTech Hub', 'Office', 'hello@fintechhub.example', '+48 12 400 00 00', 'ul. Zabłocie 23, Kraków'),
  (12, 'Faculty of Management', 'Dean''s office', 'management@uni.example', '+48 12 664 55 00', 'ul. Łojasiewicza 4, Kraków');

INSERT INTO venueinfo (id, name, description, link) VALUES
  (1, 'Auditorium Maximum', 'The congress takes place in the Auditorium Maximum of the Jagiellonian University, '
   || '10 minutes on foot from the Main Market Square. The registration desk is in the main foyer.',
   'http://localhost/pages/map-auditorium-maximum');

INSERT INTO congress (id, name, start_time, end_time, logo_id, contactinfo_id, venueinfo_id) VALUES
  (1, 'EFA 2017 Annual Meeting', '{D+0} 00:00:00', '{D+1} 20:00:00', 1, 1, 1);

INSERT INTO cedescription (id, name, longname, start_date, end_date, description, logo_id) VALUES
  (1, 'EFA 2017', 'EFA 2017 Main Conference', '{D+0} 00:00:00', '{D+1} 20:00:00',
   '<p>The annual meeting of the European Finance Association: <b>two days</b> of research in asset pricing, corporate finance and banking.</p>', 2),
  (2, 'Doctoral Workshop', 'EFA Doctoral Workshop', '{D+0} 14:00:00', '{D+0} 16:00:00',
   '<p>PhD students present their work to senior researchers.</p>', 3),
  (3, 'Exhibition', 'Finance Technology Exhibition', '{D+0} 00:00:00', '{D+1} 20:00:00',
   '<p>Banks, data vendors and start-ups in the exhibition hall.</p>', NULL),
  (4, 'Posters', 'Poster Exhibition', '{D+0} 00:00:00', '{D+0} 23:59:59', '<p>Research posters.</p>', NULL),
  (5, 'Industry Forum', 'EFA Industry Forum', '{D+1} 14:00:00', '{D+1} 15:30:00',
   '<p>Practitioners and researchers on the future of payments.</p>', NULL);

INSERT INTO conference (id, congress_id, cedescription_id) VALUES (1, 1, 1), (2, 1, 2), (3, 1, 5);

INSERT INTO map (id, image_data_id) VALUES (1, 4), (2, 5);
INSERT INTO region (id, map_id, coordinates) VALUES
  (1, 1, '2;40,40,360,260'),
  (2, 2, '2;40,40,300,250'),
  (3, 2, '2;320,40,600,250'),
  (4, 1, '2;400,40,760,560'),
  (5, 1, '2;420,60,540,140'),
  (6, 1, '2;560,60,680,140'),
  (7, 1, '1;480,300,40'),
  (8, 1, '2;420,420,540,500;560,420,680,500');
INSERT INTO place (id, name, description, region_id, venueinfo_id) VALUES
  (1, 'Aula A', 'Main hall, ground floor', 1, 1),
  (2, 'Room 1.12', 'First floor, left wing', 2, 1),
  (3, 'Room 1.14', 'First floor, right wing', 3, 1),
  (4, 'Exhibition Hall', 'Ground floor, behind the foyer', 4, 1);

INSERT INTO tsession (id, name, abstract, description, start_time, end_time, place_id) VALUES
  (1, 'Early registration', 'Badges for early arrivals.', 'The registration desk in the foyer hands out badges.',
   '{D+0} 00:00:00', '{D+0} 00:01:00', 4),
  (2, 'Poster Session and Exhibition', 'Posters and stands all day.', 'Meet the authors at their posters.',
   '{D+0} 00:00:00', '{D+0} 23:59:59', 4),
  (3, 'Asset Pricing I', 'Liquidity, momentum and volatility.', 'Three papers with discussants.',
   '{D+0} 09:00:00', '{D+0} 10:30:00', 1),
  (4, 'Corporate Finance I', 'Capital structure and payout.', 'Two papers with discussants.',
   '{D+0} 11:00:00', '{D+0} 12:30:00', 2),
  (5, 'Doctoral Workshop: Methods', 'Econometric methods for PhD students.', 'Tutorial and discussion.',
   '{D+0} 14:00:00', '{D+0} 16:00:00', 3),
  (6, 'Banking and Regulation', 'Capital requirements and stress tests.', 'Two papers; the session is streamed.',
   '{D+1} 09:00:00', '{D+1} 10:30:00', 1),
  (7, 'Keynote: Markets after the Crisis', 'The keynote lecture.', 'Followed by questions from the audience.',
   '{D+1} 11:00:00', '{D+1} 12:00:00', 1),
  (8, 'Industry Forum: FinTech', 'Payments innovation.', 'A talk and a panel.',
   '{D+1} 14:00:00', '{D+1} 15:30:00', 2),
  (9, 'Closing Reception', 'Drinks and music.', 'In the exhibition hall.',
   '{D+1} 18:00:00', '{D+1} 20:00:00', 4);
INSERT INTO agenda (conference_id, session_id) VALUES
  (1, 1), (1, 2), (1, 3), (1, 4), (2, 5), (1, 6), (1, 7), (3, 8), (1, 9);

INSERT INTO track (id, description) VALUES
  (1, 'Asset Pricing'), (2, 'Corporate Finance'), (3, 'Banking'), (4, 'Econometrics'), (5, 'FinTech'), (6, 'Posters');
INSERT INTO session_track (session_id, track_id) VALUES
  (2, 6), (3, 1), (4, 2), (5, 4), (6, 3), (6, 1), (8, 5);

INSERT INTO person (id, contactinfo_id, photo_id) VALUES
  (1, 2, 6), (2, 3, 7), (3, 4, NULL), (4, 5, NULL), (5, 6, NULL), (6, 7, NULL), (7, 8, NULL);
INSERT INTO session_person (session_id, person_id) VALUES
  (2, 5), (3, 2), (4, 5), (5, 2), (6, 5), (7, 2), (8, 7);

INSERT INTO event (id, session_id, title, abstract, start_time, end_time, sort_index, rating) VALUES
  (1, 3, 'Liquidity Risk and Expected Returns', 'We show that stocks with high exposure to aggregate liquidity earn higher returns.',
   '{D+0} 09:00:00', '{D+0} 09:30:00', 1, 0),
  (2, 3, 'Momentum in Emerging Markets', 'Momentum profits in 22 emerging markets, 1995-2016.',
   '{D+0} 09:30:00', '{D+0} 10:00:00', 2, 0),
  (3, 3, 'Volatility and the Cross-Section of Returns', 'Idiosyncratic volatility revisited.',
   '{D+0} 10:00:00', '{D+0} 10:30:00', 3, 0),
  (4, 4, 'Capital Structure of Family Firms', 'Family firms borrow less and pay more.',
   '{D+0} 11:00:00', '{D+0} 11:45:00', 1, 0),
  (5, 4, 'Dividend Policy under Uncertainty', 'Firms smooth dividends when uncertainty rises.',
   '{D+0} 11:45:00', '{D+0} 12:30:00', 2, 0),
  (6, 5, 'Panel Data Methods for Finance', 'Clustered standard errors and fixed effects in practice.',
   '{D+0} 14:00:00', '{D+0} 16:00:00', 1, 0),
  (7, 6, 'Bank Capital Requirements and Lending', 'Evidence from the Basel III phase-in.',
   '{D+1} 09:00:00', '{D+1} 09:45:00', 1, 0),
  (8, 6, 'Stress Tests and Market Discipline', 'How markets react to published stress tests.',
   '{D+1} 09:45:00', '{D+1} 10:30:00', 2, 0),
  (9, 7, 'Markets after the Crisis', 'Ten years of lessons for investors and regulators.',
   '{D+1} 11:00:00', '{D+1} 12:00:00', 1, 0),
  (10, 8, 'Payments Innovation in Central Europe', 'Instant payments and open banking.',
   '{D+1} 14:00:00', '{D+1} 14:45:00', 1, 0),
  (11, 2, 'Poster: Sovereign Bond Spreads', 'Spreads and fiscal rules in the euro area.',
   '{D+0} 00:00:00', '{D+0} 23:59:59', 1, 0),
  (12, 2, 'Poster: Crowdfunding Returns', 'What backers of equity crowdfunding earn.',
   '{D+0} 00:00:00', '{D+0} 23:59:59', 2, 0);

INSERT INTO personrole (id, description) VALUES (1, 'Author'), (2, 'Speaker'), (3, 'Discussant');
INSERT INTO event_person (event_id, person_id, personrole_id, sort_index) VALUES
  (1, 1, 2, 1), (1, 1, 1, 1), (1, 3, 1, 2), (1, 5, 3, 1),
  (2, 4, 2, 1), (2, 4, 1, 1), (2, 3, 1, 2), (2, 1, 3, 1),
  (3, 3, 2, 1), (3, 3, 1, 1),
  (4, 5, 2, 1), (4, 5, 1, 1), (4, 1, 1, 2),
  (5, 4, 2, 1), (5, 4, 1, 1),
  (6, 2, 2, 1),
  (7, 1, 2, 1), (7, 1, 1, 1), (7, 4, 1, 2), (7, 3, 3, 1),
  (8, 3, 2, 1), (8, 3, 1, 1),
  (9, 2, 2, 1),
  (10, 7, 2, 1),
  (11, 3, 2, 1), (11, 3, 1, 1),
  (12, 4, 1, 1);

INSERT INTO document (event_id, name, link) VALUES
  (1, 'Paper (PDF)', 'http://localhost/documents/liquidity-risk.pdf'),
  (1, 'Slides', 'http://localhost/documents/liquidity-risk-slides.pdf'),
  (7, 'Paper (PDF)', 'http://localhost/documents/bank-capital.pdf');

INSERT INTO videostream (id, videolink) VALUES
  (1, 'http://localhost/streams/aula-a-hd.m3u8'),
  (2, 'http://localhost/streams/aula-a-sd.m3u8'),
  (3, 'http://localhost/streams/aula-a-day2.m3u8');
INSERT INTO event_videostream (event_id, videostream_id) VALUES (1, 1), (1, 2), (9, 1);
INSERT INTO session_videostream (session_id, videostream_id) VALUES (6, 3);

INSERT INTO infotype (id, description, other) VALUES
  (1, 'Venue', 1), (2, 'Hotels', 0), (3, 'Restaurants', 1), (4, 'Transport', 1),
  (5, 'Registration', 2), (6, 'Organiser', 2), (7, 'Details', 3);
INSERT INTO information (id, name, description, link) VALUES
  (1, 'Auditorium Maximum', 'ul. Krupnicza 33, Kraków. Cloakroom and registration on the ground floor; Wi-Fi "EFA2017".',
   'http://localhost/pages/auditorium-maximum'),
  (2, 'Hotel Copernicus', 'Kanonicza 16. Conference rate with the code EFA17; 15 minutes on foot.',
   'http://localhost/pages/hotel-copernicus'),
  (3, 'Hotel Pod Wawelem', 'Plac na Groblach 22. Breakfast included; 20 minutes on foot.',
   'http://localhost/pages/hotel-pod-wawelem'),
  (4, 'Restauracja Wierzynek', 'Rynek Główny 16. Polish cuisine; the conference dinner takes place here.',
   'http://localhost/pages/wierzynek'),
  (5, 'Airport transfer', 'Trains leave Kraków Airport every 30 minutes for the main station (17 minutes).',
   'http://localhost/pages/airport-train'),
  (6, 'Registration desk', 'Open from 8:00 in the foyer of the Auditorium Maximum. Bring your confirmation e-mail.', ''),
  (7, 'Organiser', 'Faculty of Management, Jagiellonian University, on behalf of the European Finance Association.',
   'http://localhost/pages/organiser'),
  (8, 'Careers', 'Nordbank hires graduates in risk management and quantitative research.', 'http://localhost/pages/nordbank-careers'),
  (9, 'Offer', 'Free coffee and a live demo of the Nordbank open banking API.', ''),
  (10, 'Demo times', 'Product demos at 10:00 and 15:00 every day.', '');
INSERT INTO location (id, map_url) VALUES
  (1, 'http://localhost/pages/map-auditorium-maximum'),
  (2, 'http://localhost/pages/map-hotel-copernicus'),
  (3, 'http://localhost/pages/map-wierzynek');
INSERT INTO info (id, infotype_id, information_id, location_id) VALUES
  (1, 1, 1, 1), (2, 2, 2, 2), (3, 2, 3, NULL), (4, 3, 4, 3), (5, 4, 5, NULL), (6, 5, 6, NULL), (7, 6, 7, NULL),
  (8, 7, 8, NULL), (9, 7, 9, NULL), (10, 7, 10, NULL);
INSERT INTO congress_info (congress_id, info_id) VALUES (1, 1), (1, 2), (1, 3), (1, 4), (1, 5), (1, 6), (1, 7);

INSERT INTO institution (id, name, longname, description, link, logo_id, contactinfo_id) VALUES
  (1, 'Nordbank', 'Nordbank AG', 'A European bank for corporate and retail clients.', 'http://localhost/pages/nordbank', 8, 9),
  (2, 'DataQuant', 'DataQuant Analytics Ltd', 'Market data and analytics for researchers.', 'http://localhost/pages/dataquant', 9, 10),
  (3, 'Jagiellonian University', 'Jagiellonian University, Faculty of Management', 'The host of EFA 2017.',
   'http://localhost/pages/jagiellonian-university', 10, 12),
  (4, 'FinTech Hub', 'Kraków FinTech Hub', 'A home for payment and banking start-ups.', 'http://localhost/pages/fintech-hub', 11, 11);
INSERT INTO institution_info (institution_id, info_id) VALUES (1, 8);
INSERT INTO cedescription_institution (cedescription_id, institution_id) VALUES (1, 3), (2, 3);
INSERT INTO sponsortype (id, description) VALUES (1, 'Gold sponsor'), (2, 'Silver sponsor'), (3, 'Media partner');
INSERT INTO sponsor (institution_id, cedescription_id, sponsortype_id, sortorder_id) VALUES
  (1, 1, 1, 1), (2, 1, 2, 2), (4, 1, 3, 3), (2, 2, 2, 1), (1, 3, 1, 1), (4, 3, 2, 2);

INSERT INTO exhibition (id, congress_id, cedescription_id, venueinfo_id) VALUES (1, 1, 3, 1), (2, 1, 4, 1);
INSERT INTO exhibition_extra (id, extra_json) VALUES (1, '{"vote":{"allow":"1"}}'), (2, '{"vote":{"allow":"0"}}');
INSERT INTO stand (id, name, stand_no, abstract, logo_id, region_id, contactinfo_id, institution_id) VALUES
  (1, 'Nordbank', 'A1', 'Open banking for researchers: data access, APIs and careers.', 12, 5, 9, 1),
  (2, 'DataQuant', 'A2', 'Tick data, fundamentals and a free trial for conference guests.', 13, 6, 10, 2),
  (3, 'Kraków FinTech Hub', 'A3', 'Start-ups from Kraków show their payment products.', 11, 7, 11, 4),
  (4, 'Sovereign Bond Spreads', 'P1', 'Poster by Sofia Rossi.', NULL, 8, 4, 3),
  (5, 'Crowdfunding Returns', 'P2', 'Poster by Jan Novák.', NULL, NULL, 5, 3);
INSERT INTO exhibition_stand (exhibition_id, stand_id) VALUES (1, 1), (1, 2), (1, 3), (2, 4), (2, 5);
INSERT INTO stand_info (stand_id, info_id) VALUES (1, 9), (2, 10);
INSERT INTO stand_person (stand_id, person_id) VALUES (1, 6), (2, 7), (3, 6), (4, 3);

INSERT INTO twitter_feed (id, congress_id, name, type) VALUES (1, 1, 'efa2017', 'CHANNEL'), (2, 1, 'efa2017', 'TAG');

COMMIT;
