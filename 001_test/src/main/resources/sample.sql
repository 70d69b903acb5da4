-- Sample table for the db.properties that ships. H2 runs this on every new pooled connection, so
-- it creates the table once and MERGE leaves the rows as they are.
CREATE TABLE IF NOT EXISTS MONTH_PRODUCT_ORDER(ORDER_ID BIGINT PRIMARY KEY, PRODUCT_NAME VARCHAR(100), SPEAKFOR_DATE TIMESTAMP);
MERGE INTO MONTH_PRODUCT_ORDER KEY(ORDER_ID) VALUES
(1, 'Monthly reading pack', TIMESTAMP '2015-03-02 10:15:30.125'),
(2, 'Comic pack', TIMESTAMP '2015-03-01 08:00:00.375'),
(3, 'News pack', TIMESTAMP '2015-03-03 21:45:10.999');
