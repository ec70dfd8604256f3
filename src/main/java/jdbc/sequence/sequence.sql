# the sequence and table JModifySequence inserts with (tablename=pub.people)
create sequence pub.dba1seq;
create table pub.people (id integer, name varchar(20), age integer, sex character(1));
