# the table the JOnlineSchemaChange insert threads load (table=pub.people)
create table pub.people (id integer, name varchar(25), age integer, gender varchar(2));
