# the tables the rename programs use, after ccall.movie_titles was renamed to ccall.film_titles
create schema ccall;
create table ccall.film_titles (title varchar(30) not null,
    year_released integer,
    movie_type varchar(10),
    primary key (title),
    constraint check_movie_type check (movie_type in ('Horror', 'Children', 'Comedy',
        'Musical', 'Romance', 'Western', 'Adventure', 'Other') and year_released > 1900));
create table ccall.film_stars (movie_title varchar(30) not null references ccall.film_titles (title),
    actor_last_name varchar(20) not null,
    actor_first_name varchar(20) not null);
create synonym ccall.s1_movie_titles for ccall.film_titles;
create user dbqa password 'dbqa';
