-- Tables of the driver patterns in the "system" database (connection.system.* properties), read
-- and written by DriverPatternServiceDbImpl. A pattern's class path is one row per jar, in order.
create table drivers (
    driver_id varchar(100) not null primary key,
    driver_name varchar(255) not null,
    jdbc_driver varchar(255),
    metadata_driver varchar(255),
    etl_driver varchar(255),
    connector varchar(255),
    url_format varchar(1000),
    alias_reader varchar(255)
);

create table driver_classpath (
    driver_id varchar(100) not null,
    classpath varchar(1000) not null,
    rank int not null,
    primary key (driver_id, rank)
);
