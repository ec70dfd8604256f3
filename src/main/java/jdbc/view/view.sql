# the table view01 builds its view on
create table pub.customer ("cust-num" integer, name varchar(30));
insert into pub.customer values (5, 'Lift Tours');
insert into pub.customer values (6, 'Hoops');
