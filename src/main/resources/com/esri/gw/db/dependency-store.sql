-- The tables of GWDependencyStoreImpl (MariaDB/MySQL), created when missing; statements end with ";".
CREATE TABLE IF NOT EXISTS gw_item_dependencies (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  from_item VARCHAR(2048) NOT NULL,
  from_type VARCHAR(16) NOT NULL,
  to_item VARCHAR(2048) NOT NULL,
  to_type VARCHAR(16) NOT NULL,
  created TIMESTAMP NULL,
  modified TIMESTAMP NULL,
  KEY (from_item(191)),
  KEY (to_item(191))
);
CREATE TABLE IF NOT EXISTS gw_item_dependencies_rebuild_status (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  hostname VARCHAR(255),
  account_id VARCHAR(64),
  status VARCHAR(16),
  created TIMESTAMP(3) NULL,
  KEY (account_id)
);
