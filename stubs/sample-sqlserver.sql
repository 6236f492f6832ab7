-- Sample data for the SQL Server stand-in (the server's tables, not the probe's).
-- Perf rows: every 60 s from 10:00 to 10:20, two controllers with two signatures each.
CREATE TABLE Hildevio (histime DATETIME, controller INT, signature VARCHAR(32), iops INT, resptime DECIMAL(10, 2));
INSERT INTO Hildevio
	SELECT DATEADD(MINUTE, x, CAST('2026-12-01 10:00:00' AS DATETIME)), c.c, s.s, 100 * c.c + 10 * x + LENGTH(s.s), 1.25 * (c.c + 1)
	FROM SYSTEM_RANGE(0, 20), (VALUES 0, 1) c(c), (VALUES 'LDEV-01', 'LDEV-002') s(s);
-- Missing samples (one inside a window, one at its end), one negative value and one SQL null.
DELETE FROM Hildevio WHERE controller = 0 AND signature = 'LDEV-01' AND histime = '2026-12-01 10:08:00';
DELETE FROM Hildevio WHERE controller = 1 AND signature = 'LDEV-002' AND histime = '2026-12-01 10:09:00';
UPDATE Hildevio SET resptime = -1.5 WHERE controller = 1 AND signature = 'LDEV-01' AND histime = '2026-12-01 10:07:00';
UPDATE Hildevio SET iops = NULL WHERE controller = 0 AND signature = 'LDEV-002' AND histime = '2026-12-01 10:09:00';

-- Configuration: the storage system at two configuration times, and its pools.
CREATE TABLE HiSSConfig (hictime DATETIME, probename VARCHAR(32), signature VARCHAR(32), model VARCHAR(32), microcode VARCHAR(32));
INSERT INTO HiSSConfig VALUES
	('2026-12-01 10:10:00', 'SS1', 'SS1-410001', 'VSP', '90-01'),
	('2026-12-01 10:15:00', 'SS1', 'SS1-410001', 'VSP', '90-02');
CREATE TABLE HiSSPool (hictime DATETIME, probename VARCHAR(32), signature VARCHAR(32), storage VARCHAR(32), capacity INT);
INSERT INTO HiSSPool VALUES
	('2026-12-01 10:10:00', 'POOL0', 'SS1-POOL0', 'SS1', 1024),
	('2026-12-01 10:10:00', 'POOL1', 'SS1-POOL1', 'SS1', 2048),
	('2026-12-01 10:15:00', 'POOL0', 'SS1-POOL0', 'SS1', 1024),
	('2026-12-01 10:15:00', 'POOL1', 'SS1-POOL1', 'SS1', 4096);
