-- t_src_applyentry: 450 entries, freqqty2 = id + 0.5, fdemandqty still 0
create table t_src_applyentry (fentryid bigint primary key, freqqty2 decimal(23,10), fdemandqty decimal(23,10) default 0);
insert into t_src_applyentry (fentryid, freqqty2) select x, x + 0.5 from system_range(1, 450);
