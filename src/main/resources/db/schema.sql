-- Tables of the distributed-task framework in DATABASE mode (route scm): heartbeats, results, processed and
-- completed marks, and the message queue.
CREATE TABLE IF NOT EXISTS t_msplan_node_heartbeats (fid BIGINT PRIMARY KEY, fnode_id VARCHAR(100), ftask_id VARCHAR(100),
    fstatus VARCHAR(20), flast_heartbeat TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_msplan_task_results (fid BIGINT PRIMARY KEY, ftask_id VARCHAR(100), fmessage_id VARCHAR(100),
    fresult_tag VARCHAR);
CREATE TABLE IF NOT EXISTS t_msplan_processedmessage (fid BIGINT PRIMARY KEY, ftask_id VARCHAR(100), fmessage_id VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_msplan_completed_tasks (fid BIGINT PRIMARY KEY, ftask_id VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_msplan_message_queue (fid BIGINT PRIMARY KEY, fqueue_name VARCHAR(200), ftask_id VARCHAR(100),
    fmessage_type VARCHAR(20), fcontent_tag VARCHAR, fcreated_time TIMESTAMP, fstatus VARCHAR(20));
