# the table renamerollback renames to ccall.film_titles in each of its cases
create schema ccall;
create table ccall.movie_titles (title varchar(30) not null,
    year_released integer,
    movie_type varchar(10),
    primary key (title));
insert into ccall.movie_titles values ('Valentine', 2001, 'Horror');
