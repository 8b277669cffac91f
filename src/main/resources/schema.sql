-- The tables the DAOs use and do not create themselves; the analyses_<bss code> tables are created by AnormAnalysisDao.
CREATE TABLE qualitometres (
    codequalitometre double precision PRIMARY KEY,
    codebss varchar(20),
    nom varchar(100)
);

CREATE TABLE qualitometres_points_operations (
    codequalitometre double precision NOT NULL,
    codeoperation double precision NOT NULL,
    datedebut timestamp,
    heuredebut timestamp,
    datefin timestamp,
    heurefin timestamp,
    longeur double precision,
    largeurmoyenne double precision,
    interpretation varchar(255),
    qualification double precision,
    statut double precision,
    commentaires text,
    modeconservationprincipal double precision,
    modeconservationsecondaire double precision,
    superficiemouillee double precision,
    situationparticuliere varchar(255),
    codepoint double precision,
    codedeterminateur double precision,
    codeproducteur double precision,
    codepreleveur double precision,
    supportbiologique double precision,
    protocolebiologique double precision,
    vitesse double precision,
    ombrag varchar(10),
    continu varchar(10),
    commentaireresultat text,
    microprelevement varchar(10),
    saisonnalite varchar(10),
    localisation varchar(255),
    contactproducteur double precision,
    contactpreleveur double precision,
    contactdeterminateur double precision,
    methodeanalyse varchar(255),
    accreditation varchar(10),
    bancarisationautorise varchar(10),
    codecampagne double precision,
    datemaj timestamp,
    loginmaj varchar(100),
    jobexecutionid bigint,
    PRIMARY KEY (codequalitometre, codeoperation)
);

CREATE TABLE prelevements (
    numprelevement double precision PRIMARY KEY,
    codequalitometre double precision,
    codeoperation double precision,
    datedebut timestamp,
    heuredebut timestamp,
    codeproducteurprincipal double precision,
    referenceproducteurprincipal varchar(100),
    codelaboprincipal double precision,
    numlaboprincipal varchar(20),
    referencelaboprincipal varchar(100),
    codesupportprincipal varchar(5),
    codefractionprincipal varchar(5)
);

CREATE TABLE qualitometres_operations_prelevements (codequalitometre double precision, codeoperation double precision);
CREATE TABLE qualitometres_operations_liste (codequalitometre double precision, codeoperation double precision);
CREATE TABLE qualitometres_operations_resultats (codequalitometre double precision, codeoperation double precision);
CREATE TABLE qualitometres_operations_rec (codequalitometre double precision, codeoperation double precision);
CREATE TABLE qualitometres_points_operations_env (codequalitometre double precision, codeoperation double precision);
CREATE TABLE qualitometres_points_operations_dispositifs (codequalitometre double precision, codeoperation double precision);

CREATE TABLE campagnes (
    codecampagne double precision PRIMARY KEY,
    codeintervenant varchar(20),
    loginmaj varchar(100)
);

CREATE TABLE campagnes_sites (codecampagne double precision, codesite double precision);

CREATE TABLE campagnes_parametres (codecampagne double precision, codeparametre varchar(5));

CREATE TABLE utilisateurs (
    login varchar(100) PRIMARY KEY,
    isadmin varchar(1),
    codeintervenant numeric
);

CREATE TABLE jobs (id bigint PRIMARY KEY, nom varchar(100));

CREATE TABLE jobs_execution (id bigint PRIMARY KEY, job_id bigint, execution_timestamp timestamp);

CREATE TABLE analyses_seuils (typeseuil integer, codeparametre varchar(5), seuil double precision);
