create table t_fbd_attachmenttype (
    fid bigint primary key,
    fbillentity varchar(100),
    fenable char(1)
);
create table t_fbd_attatypeinfoentry (
    fid bigint,
    fentryid bigint primary key,
    fatoperatenode varchar(500),
    fismustupload char(1)
);
