# the table mytab of the AddCol* and AddDrop* client groups, made in the user's own schema
create table mytab (v1 integer, v2 integer);
insert into mytab values (1, 10);
insert into mytab values (2, 20);
insert into mytab values (3, 30);
