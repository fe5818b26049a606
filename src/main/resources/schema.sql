create schema if not exists track;

create table if not exists public.track_line (
	key varchar(255),
	version integer,
	uuid varchar(255),
	start_time bigint,
	pb_byte bytea
);

create table if not exists track.track_point (
	key varchar(255),
	version integer,
	uuid varchar(255),
	start_time bigint,
	pb_byte bytea
);
