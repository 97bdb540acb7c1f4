-- contract entry 2 has a supplier number that is not a number
create table t_src_contractentry (fentryid bigint primary key, fsuppliernumber varchar(50));
create table t_src_contractentry_a (fentryid bigint primary key, fbdsupplierid bigint default 0);
insert into t_src_contractentry values (1, '1001'), (2, 'ABC');
insert into t_src_contractentry_a values (1, 0), (2, 0);
