ALTER TABLE vip_system_connection_data ADD COLUMN apt_address TEXT;
ALTER TABLE vip_system_connection_data ADD COLUMN apt_subaddress TEXT;
ALTER TABLE vip_system_connection_data ADD COLUMN mqtt_base TEXT;
ALTER TABLE vip_system_connection_data ADD COLUMN mqtt_role TEXT;
ALTER TABLE vip_system_connection_data ADD COLUMN mqtt_server TEXT;
ALTER TABLE vip_system_connection_data ADD COLUMN turn_server TEXT;
CREATE TABLE vip_mqtt_authorization (id INTEGER PRIMARY KEY AUTOINCREMENT, id_conn_data INTEGER NOT NULL REFERENCES vip_system_connection_data(id) ON DELETE CASCADE, method TEXT, user TEXT, password TEXT);
CREATE TABLE vip_stun_server (id INTEGER PRIMARY KEY AUTOINCREMENT, id_conn_data INTEGER NOT NULL REFERENCES vip_system_connection_data(id) ON DELETE CASCADE, server TEXT);
CREATE TABLE vip_turn_authorization (id INTEGER PRIMARY KEY AUTOINCREMENT, id_conn_data INTEGER NOT NULL REFERENCES vip_system_connection_data(id) ON DELETE CASCADE, method TEXT, user TEXT, password TEXT);
