# Schema of the trading database "hydra": the tables, columns, unique indexes, sequence and views
# that the generators (Stockgen, Fundgen, Acctgen, Assetgen, Checkit) and the jdbc.hydra workload
# read and write. One statement per ';' at a line end; lines starting with '#' are skipped, so it
# loads with jdbc.batchupdate.ddlload (-infile) and with a JDriver "ddl file=" line.
# The rows that nothing generates (custinfo, brokerinfo, currencyinfo, commodityinfo, metalinfo,
# bondinfo, mutualfundinfo) are the user's.

create table pub.custinfo (
    custid int,
    name varchar(50)
);

create table pub.brokerinfo (
    brokerid int,
    officeid int
);

create table pub.custinuse (
    custid int
);

create table pub.acct (
    acctid int,
    custid int,
    brokerid int,
    accttype varchar(20),
    taxpayerid int,
    acctnetworth decimal(20,3)
);

create table pub.acctassets (
    acctid int,
    stocksym varchar(20),
    sharesheld decimal(20,3),
    currencysym varchar(20),
    currencyheld decimal(20,3),
    commoditysym varchar(20),
    commodityheld decimal(20,3),
    metalsym varchar(20),
    metalsheld decimal(20,3),
    bondsym varchar(20),
    bondsheld decimal(20,3),
    fundsym varchar(20),
    fundsheld decimal(20,3)
);

create table pub.acctstock (
    acctid int,
    stocksym varchar(20),
    sharesheld decimal(20,3)
);

create table pub.acctcurrency (
    acctid int,
    currencysym varchar(20),
    currencyheld decimal(20,3)
);

create table pub.acctcommodity (
    acctid int,
    commoditysym varchar(20),
    commodityheld decimal(20,3)
);

create table pub.acctmetal (
    acctid int,
    metalsym varchar(20),
    metalsheld decimal(20,3)
);

create table pub.acctbond (
    acctid int,
    bondsym varchar(20),
    bondsheld decimal(20,3)
);

create table pub.acctfund (
    acctid int,
    fundsym varchar(20),
    fundsheld decimal(20,3)
);

create table pub.stockinfo (
    stocksym varchar(20),
    stockprice decimal(20,3)
);

create unique index stockinfo_stocksym on pub.stockinfo (stocksym);

create table pub.stockhist (
    stocksym varchar(20),
    infotimestamp timestamp,
    stockprice decimal(20,3)
);

create table pub.stockbuyorsell (
    stocksym varchar(20),
    stockbuyorsell1 bit,
    stockbuyorsell2 bit,
    stockbuyorsell3 bit,
    stockbuyorsell4 bit,
    stockbuyorsell5 bit
);

create table pub.currencyinfo (
    currencysym varchar(20),
    currencyname varchar(50),
    currencyvaluedollars decimal(20,3)
);

create table pub.currencyhist (
    currencysym varchar(20),
    infotimestamp timestamp,
    currencyvaluedollars decimal(20,3)
);

create table pub.currencybuyorsell (
    currencysym varchar(20),
    currencybuyorsell1 bit,
    currencybuyorsell2 bit,
    currencybuyorsell3 bit,
    currencybuyorsell4 bit,
    currencybuyorsell5 bit
);

create table pub.commodityinfo (
    commoditysym varchar(20),
    commodityname varchar(50),
    commodityprice decimal(20,3),
    contractdate date,
    units varchar(20)
);

create table pub.commodityhist (
    commoditysym varchar(20),
    infotimestamp timestamp,
    contractdate date,
    units varchar(20),
    commodityprice decimal(20,3)
);

create table pub.commoditybuyorsell (
    commoditysym varchar(20),
    commoditybuyorsell1 bit,
    commoditybuyorsell2 bit,
    commoditybuyorsell3 bit,
    commoditybuyorsell4 bit,
    commoditybuyorsell5 bit
);

create table pub.metalinfo (
    metalsym varchar(20),
    metalname varchar(50),
    metalunit varchar(20),
    metalprice decimal(20,3)
);

create table pub.metalhist (
    metalsym varchar(20),
    infotimestamp timestamp,
    metalunit varchar(20),
    metalname varchar(50),
    metalprice decimal(20,3)
);

create table pub.metalbuyorsell (
    metalsym varchar(20),
    metalbuyorsell1 bit,
    metalbuyorsell2 bit,
    metalbuyorsell3 bit,
    metalbuyorsell4 bit,
    metalbuyorsell5 bit
);

create table pub.bondinfo (
    bondsym varchar(20),
    bondname varchar(50),
    bondfacevalue decimal(20,3),
    bondprice decimal(20,3),
    bondyield decimal(20,3),
    bondinterestrate decimal(20,3)
);

create table pub.bondhist (
    bondsym varchar(20),
    infotimestamp timestamp,
    bondfacevalue decimal(20,3),
    bondprice decimal(20,3),
    bondyield decimal(20,3),
    bondinterestrate decimal(20,3)
);

create table pub.bondbuyorsell (
    bondsym varchar(20),
    bondbuyorsell1 bit,
    bondbuyorsell2 bit,
    bondbuyorsell3 bit,
    bondbuyorsell4 bit,
    bondbuyorsell5 bit
);

create table pub.mutualfundinfo (
    fundsym varchar(20),
    fundname varchar(50),
    fundprice decimal(20,3),
    fundvalue decimal(20,3),
    sharesoutstanding decimal(20,3),
    fundload decimal(20,3),
    loadtype int,
    mgmtfee decimal(20,3),
    fundopen bit
);

create table pub.mutualfundhist (
    fundsym varchar(20),
    infotimestamp timestamp,
    fundprice decimal(20,3),
    fundvalue decimal(20,3),
    sharesoutstanding decimal(20,3),
    fundopen bit
);

create table pub.fundbuyorsell (
    fundsym varchar(20),
    fundbuyorsell1 bit,
    fundbuyorsell2 bit,
    fundbuyorsell3 bit,
    fundbuyorsell4 bit,
    fundbuyorsell5 bit
);

create table pub.mutualfundassets (
    fundsym varchar(20),
    stocksym varchar(20),
    sharesheld decimal(20,3)
);

create table pub.brokeragepool (
    stocksym varchar(20),
    numbershares decimal(20,3),
    stockprice decimal(20,3)
);

create table pub.custtradehist (
    transactid int,
    custid int,
    brokerid int,
    acctid int,
    bought bit,
    saledate date,
    saleprice decimal(20,3),
    stocksym varchar(20),
    stockstraded decimal(20,3),
    currencysym varchar(20),
    currencytraded decimal(20,3),
    commoditysym varchar(20),
    commoditytraded decimal(20,3),
    metalsym varchar(20),
    metalstraded decimal(20,3),
    bondsym varchar(20),
    bondstraded decimal(20,3),
    fundsym varchar(20),
    fundstraded decimal(20,3)
);

create unique index custtradehist_transactid on pub.custtradehist (transactid);

create table pub.brokertradehist (
    brokerid int,
    bought bit,
    saledate date,
    transactid int,
    stocksym varchar(20),
    stockstraded decimal(20,3),
    currencysym varchar(20),
    currencytraded decimal(20,3),
    commoditysym varchar(20),
    commoditytraded decimal(20,3),
    metalsym varchar(20),
    metalstraded decimal(20,3),
    bondsym varchar(20),
    bondstraded decimal(20,3),
    fundsym varchar(20),
    fundstraded decimal(20,3)
);

create table pub.custstocktrades (
    transactid int,
    custid int,
    brokerid int,
    acctid int,
    bought bit,
    saledate date,
    saleprice decimal(20,3),
    stocksym varchar(20),
    stockstraded decimal(20,3)
);

create table pub.custcurrencytrades (
    transactid int,
    custid int,
    brokerid int,
    acctid int,
    bought bit,
    saledate date,
    saleprice decimal(20,3),
    currencysym varchar(20),
    currencytraded decimal(20,3)
);

create table pub.custcommoditytrades (
    transactid int,
    custid int,
    brokerid int,
    acctid int,
    bought bit,
    saledate date,
    saleprice decimal(20,3),
    commoditysym varchar(20),
    commoditytraded decimal(20,3)
);

create table pub.custmetaltrades (
    transactid int,
    custid int,
    brokerid int,
    acctid int,
    bought bit,
    saledate date,
    saleprice decimal(20,3),
    metalsym varchar(20),
    metalstraded decimal(20,3)
);

create table pub.custbondtrades (
    transactid int,
    custid int,
    brokerid int,
    acctid int,
    bought bit,
    saledate date,
    saleprice decimal(20,3),
    bondsym varchar(20),
    bondstraded decimal(20,3)
);

create table pub.custfundtrades (
    transactid int,
    custid int,
    brokerid int,
    acctid int,
    bought bit,
    saledate date,
    saleprice decimal(20,3),
    fundsym varchar(20),
    fundstraded decimal(20,3)
);

create sequence pub.xactid;

create schema common;

create view common.fundval (fundsym, totalassetval) as select a.fundsym, sum(a.sharesheld * s.stockprice) from pub.mutualfundassets a, pub.stockinfo s where a.stocksym = s.stocksym group by a.fundsym;

# jdbc.hydra.JFundHist reads common.fundval, JFundHistS reads fundval in its user's schema (pub).
create view pub.fundval (fundsym, totalassetval) as select fundsym, totalassetval from common.fundval;
