-- The part of Hue's own database that HueDirectoryService works on (ClusterInnerMapper):
-- users and documents: directories, and the workflows (oozie-workflow2, data: their JSON) that HueService
-- keeps there through Hue (a user's home directory has name '' and no parent, its trash
-- is '.Trash' under it).
CREATE DATABASE IF NOT EXISTS hue DEFAULT CHARACTER SET utf8mb4;

CREATE TABLE IF NOT EXISTS hue.auth_user (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  username varchar(150) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS hue.desktop_document2 (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  owner_id int NOT NULL,
  parent_directory_id int,
  name varchar(255) NOT NULL,
  uuid varchar(36) NOT NULL,
  type varchar(32) NOT NULL,
  last_modified datetime,
  data longtext,
  is_trashed tinyint(1) NOT NULL DEFAULT 0
);
