-- Tables of users, roles and rights in the "system" database (connection.system.* properties),
-- read by DbSecurityServiceImpl at login and written by DbSecurityPolicyServiceImpl.
-- Passwords are stored encrypted with the client certificate key.
create table users (
    user_id varchar(100) not null primary key,
    password varchar(255),
    first_name varchar(100),
    last_name varchar(100),
    email varchar(255)
);

create table roles (
    role_name varchar(100) not null primary key
);

create table user_roles (
    user_id varchar(100) not null,
    role_name varchar(100) not null,
    primary key (user_id, role_name)
);

-- actions: the comma separated actions of the right, such as "view,edit"
create table role_rights (
    role_name varchar(100) not null,
    right_name varchar(255) not null,
    actions varchar(255),
    primary key (role_name, right_name)
);
