CREATE TABLE datasource_properties (
    `key` VARCHAR(64) NOT NULL PRIMARY KEY,
    url VARCHAR(255) NOT NULL,
    driver_class_name VARCHAR(255),
    username VARCHAR(64),
    password VARCHAR(64),
    `schema` VARCHAR(64)
);
