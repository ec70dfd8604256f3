# pub.lobtable, the table BlobInsert, BlobSelect, BlobUpdate and BlobDelete work on; load it
# with jdbc.batchupdate.ddlload -infile lobtable.sql (or a JDriver "ddl file=lobtable.sql" line).
CREATE TABLE pub.lobtable (userid INTEGER, name VARCHAR(30), pwd BLOB);
