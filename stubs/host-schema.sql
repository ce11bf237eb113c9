-- Stand-in for the host platform: the tables that the code's SQL names, created in the in-memory H2 database.

-- serial-number master rows (who occupies each number)
create table if not exists t_bd_snmainfile (
    fid bigint not null primary key,
    fnumber varchar(255) default ' ' not null,
    fmasterfiletypeid bigint default 0 not null,
    fmaterialid bigint default 0 not null,
    finvorgid bigint default 0 not null,
    flotnumber varchar(255) default ' ' not null,
    fsnstatus varchar(10) default ' ' not null,
    ffinalaudittrailid bigint default 0 not null,
    foccupybillid bigint default 0 not null,
    foccupybillentryid bigint default 0 not null,
    foccupybilltype varchar(100) default ' ' not null,
    foccupybillentrytype varchar(100) default ' ' not null
);

-- serial-number move tracks (one per bill row that moved serial numbers)
create table if not exists t_bd_snmovetrack (
    fid bigint not null primary key,
    fbillid bigint default 0 not null,
    fbillentryid bigint default 0 not null,
    fbillstatus varchar(10) default ' ' not null,
    fsnmainfileid bigint default 0 not null,
    fincreaseinvcounter int default 0 not null,
    fsubstractinvcounter int default 0 not null,
    ftraincreaseinvcounter int default 0 not null,
    ftrasubstractinvcounter int default 0 not null
);

-- links between serial-number master rows and their move tracks
create table if not exists t_bd_snmovetrack_rel (
    fid bigint not null primary key,
    fsnmainfileid bigint default 0 not null,
    ftrackid bigint default 0 not null
);

-- State changes (state/StateChangeOp) update the status column of projects and WBS rows.
create table if not exists t_bd_project (
    fid bigint not null primary key,
    fprostatus bigint default 0 not null
);

create table if not exists t_bd_wbs (
    fid bigint not null primary key,
    fprostatus bigint default 0 not null
);

-- ECO BOM entries (bomtemplet/BOMSaveValidator reads which change bills are initial versions).
create table if not exists t_pdm_bomecopentry (
    fentryid bigint not null primary key,
    fecobomid bigint default 0 not null,
    fentryversioncontrol varchar(10) default ' ' not null
);
