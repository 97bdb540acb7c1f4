-- contract entries: 1 and 2 wait for their supplier id, 3 has one already, 4 has no supplier number
create table t_src_contractentry (fentryid bigint primary key, fsuppliernumber varchar(50));
create table t_src_contractentry_a (fentryid bigint primary key, fbdsupplierid bigint default 0);
insert into t_src_contractentry values (1, '1001'), (2, '1002'), (3, '1003'), (4, '');
insert into t_src_contractentry_a values (1, 0), (2, 0), (3, 555), (4, 0);
