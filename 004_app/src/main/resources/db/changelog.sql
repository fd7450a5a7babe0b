--liquibase formatted sql
-- Schema of the FOIV plugin (entities of foiv.common.repo) on PostgreSQL, in the schema that
-- DbUtil.getSchemaName gives ("delta_foiv"). The author is plugin.name: SystemController's
-- delete-database-data removes this changelog's rows by author and drops the schema.
-- A key column that may be null (BRANCH_ID; OUT_FILE_NAME, IN_FILE_NAME, the receipt names that
-- the entities keep out of their id) makes the key UNIQUE rather than PRIMARY KEY.

--changeset delta-foiv:1
create schema if not exists delta_foiv;

create table delta_foiv.processing_journal (
    file_name varchar(60) not null,
    file_type varchar(255) not null,
    file_len bigint not null,
    file_date timestamp not null,
    itv_id varchar(255) not null,
    direction_id integer not null,
    status_id varchar(255) not null,
    status_date timestamp not null,
    status_desc varchar(500),
    tpkg_name varchar(60),
    branch_id integer,
    processing_status varchar(100),
    error_desc varchar(500),
    unique (file_name, branch_id)
);

create table delta_foiv.processing_tpkg_out (
    tpkg_id integer primary key,
    itv_id varchar(2) not null,
    branch_id integer,
    create_date timestamp not null,
    status integer not null,
    tpkg_name varchar(60)
);

create table delta_foiv.processing_tpkg_in (
    tpkg_id integer primary key,
    itv_id varchar(2) not null,
    branch_id integer,
    receive_date timestamp not null,
    status integer not null,
    tpkg_name varchar(60)
);

create table delta_foiv.processing_async_orders (
    order_id bigint primary key,
    group_key varchar(30) not null,
    create_date timestamp not null
);

create table delta_foiv.files_in (
    file_name varchar(250) not null,
    pkg_name varchar(60) not null,
    file_len bigint not null,
    file_date timestamp not null,
    type_id integer not null,
    itv_id varchar(2) not null,
    status_date timestamp not null,
    status_id integer not null,
    out_file_name varchar(250),
    check_code varchar(10),
    check_message varchar(2000),
    branch_id integer,
    unique (file_name, pkg_name, out_file_name)
);

create table delta_foiv.files_out (
    file_name varchar(250) not null,
    pkg_name varchar(60) not null,
    file_len bigint not null,
    file_date timestamp not null,
    type_id integer not null,
    itv_id varchar(2) not null,
    status_date timestamp not null,
    status_id integer not null,
    in_file_name varchar(250),
    check_code varchar(10),
    check_message varchar(2000),
    branch_id integer,
    unique (file_name, pkg_name, in_file_name)
);

create table delta_foiv.users (
    user_id integer primary key,
    user_login varchar(25) not null,
    register_date timestamp not null,
    user_type varchar(10),
    description varchar(1000)
);

create table delta_foiv.user_access_info (
    user_id integer not null,
    branch_id integer not null,
    itv_list varchar(1000),
    primary key (user_id, branch_id)
);

create table delta_foiv.user_group_info (
    user_id integer primary key,
    group_list varchar(100)
);

create table delta_foiv.processing_itv (
    int_id integer not null,
    itv_id varchar(2) not null,
    flags varchar(10),
    primary key (int_id, itv_id)
);

create table delta_foiv.delta_db_info (
    id varchar(50) primary key,
    version varchar(50)
);
