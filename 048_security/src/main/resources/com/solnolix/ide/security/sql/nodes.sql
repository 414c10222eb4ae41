-- Tables of the IDE node tree in the "system" database (connection.system.* properties), written by
-- IdeNodeServiceDbImpl and read by RootNodeServiceDbImpl in the client-server deployment type.
-- parent_node_id: null for a top-level node; rank: the place of the node among its siblings
create table nodes (
    node_id varchar(100) not null primary key,
    parent_node_id varchar(100),
    class_name varchar(255) not null,
    rank integer
);

create table node_attributes (
    node_id varchar(100) not null,
    attr_name varchar(255) not null,
    attr_value varchar(4000),
    primary key (node_id, attr_name)
);
