# the tables the indexes programs build and drop their indexes on
create table jdbcindex1 (ochar character(10), ovchar varchar(20), oint integer,
    osmlint smallint, oreal real, ofloat float, odecimal decimal(10,2), odate date,
    otime time, otimestamp timestamp, omoney decimal(12,2));
create table jdbctest0002 (ochar character(10), ochar1 character(10),
    ovchar varchar(20), ovchar1 varchar(20), oint integer, oint1 integer,
    osmlint smallint, osmlint1 smallint, oreal real, oreal1 real, ofloat float, ofloat1 float,
    onumeric numeric(10,2), onumeric1 numeric(10,2), odecimal decimal(10,2), odecimal1 decimal(10,2),
    omoney decimal(12,2), omoney1 decimal(12,2), odate date, odate1 date, otime time, otime1 time,
    otimestamp timestamp, otimestamp1 timestamp);
create table jdbctest0003 (ochar character(10), ochar1 character(10), ochar2 character(10),
    ochar3 character(10), ochar4 character(10), ochar5 character(10), ochar6 character(10),
    ochar7 character(10), ochar8 character(10));
create table pub.customer ("cust-num" integer, name varchar(30), zip integer);
insert into pub.customer values (1, 'Lift Tours', 1730);
insert into pub.customer values (2, 'Sub Par Golf', 2110);
insert into pub.customer values (3, 'Hoops', 2109);
