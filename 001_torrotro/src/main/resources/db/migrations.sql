-- The version that each component's data was initialized or upgraded to (RepositoryVersionService).
CREATE TABLE IF NOT EXISTS XLR_VERSIONS (
    COMPONENT VARCHAR(255) PRIMARY KEY,
    VERSION VARCHAR(255) NOT NULL
);
