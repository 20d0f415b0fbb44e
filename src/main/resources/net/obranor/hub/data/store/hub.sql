-- The hub database, applied each time HubDb opens it.
CREATE TABLE IF NOT EXISTS queries (
  id BIGINT PRIMARY KEY,
  query_name VARCHAR(255) NOT NULL,
  query_definition_xml CLOB NOT NULL,
  output_types_xml CLOB NOT NULL,
  node_of_origin_id BIGINT NOT NULL,
  researcher_id BIGINT NOT NULL,
  topic_id BIGINT NOT NULL,
  project_name VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS researchers (id BIGINT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS topics (id BIGINT PRIMARY KEY);
-- Every node belongs to the one network; adapter_url is where its site's adapter takes queries.
CREATE TABLE IF NOT EXISTS nodes (
  id BIGINT PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  admin_email VARCHAR(255) NOT NULL,
  adapter_url VARCHAR(1024) NOT NULL
);
CREATE TABLE IF NOT EXISTS network (name VARCHAR(255) NOT NULL, admin_email VARCHAR(255) NOT NULL);
-- A node's answer to a query: a count, or an error with its problem digest.
CREATE TABLE IF NOT EXISTS results (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  query_id BIGINT NOT NULL,
  node_id BIGINT NOT NULL,
  change_date BIGINT NOT NULL,
  result_count BIGINT,
  codec VARCHAR(255),
  stamp_text VARCHAR(255),
  summary VARCHAR(1024),
  description CLOB,
  details_xml CLOB
);
CREATE TABLE IF NOT EXISTS connectivity_test_results (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  query_id BIGINT NOT NULL,
  change_date BIGINT NOT NULL
);
