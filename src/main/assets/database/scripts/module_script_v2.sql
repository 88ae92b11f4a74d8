ALTER TABLE vip_external_unit ADD COLUMN status TEXT;
CREATE TABLE vip_opendoor_action (id INTEGER PRIMARY KEY AUTOINCREMENT, vip_id INTEGER NOT NULL REFERENCES vip_system(id) ON DELETE CASCADE, action INTEGER, element_id TEXT, rele INTEGER);
CREATE TABLE vip_additional_actuator (vip_id INTEGER PRIMARY KEY REFERENCES vip_system(id) ON DELETE CASCADE, element_id TEXT, enabled INTEGER NOT NULL DEFAULT 0);
CREATE TABLE rtsp_camera (id TEXT PRIMARY KEY, vip_id INTEGER NOT NULL REFERENCES vip_system(id) ON DELETE CASCADE, name TEXT, remote_url TEXT, local_url TEXT, username TEXT, password TEXT);
