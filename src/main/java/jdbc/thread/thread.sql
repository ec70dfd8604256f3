# the parent and child tables of the JInsert, JSelect, JUpdate and JDelete lines that
# jdbc.thread.maketest writes (field=v1 upfield1=v2 subfield=f1 upfield2=f2), and of JBlock
create table parent (v1 integer, v2 varchar(40));
create table child (f1 integer, f2 varchar(40));
create table parent1 (v1 integer, v2 varchar(40));
create table child1 (f1 integer, f2 varchar(40));
create table parent2 (v1 integer, v2 varchar(40));
create table child2 (f1 integer, f2 varchar(40));
create table parent3 (v1 integer, v2 varchar(40));
create table child3 (f1 integer, f2 varchar(40));
create table parent4 (v1 integer, v2 varchar(40));
create table child4 (f1 integer, f2 varchar(40));
