// The app's Parse Server settings (./start runs parse-server with them): the app's id, client class
// creation allowed, and PostgreSQL on this machine. The database goes through parse-server's own
// Postgres adapter with one change: that adapter refuses to update a Bytes field (CodeAlarm.code),
// which it keeps in jsonb as it keeps an Object, so such an update is written as an Object's is.
const { PostgresStorageAdapter } = require('parse-server/lib/Adapters/Storage/Postgres/PostgresStorageAdapter');

class BytesUpdatingPostgresAdapter extends PostgresStorageAdapter {
  updateObjectsByQuery(className, schema, query, update, transactionalSession) {
    const fields = {};
    for (const [name, field] of Object.entries(schema.fields)) {
      fields[name] = field.type === 'Bytes' ? { ...field, type: 'Object' } : field;
    }
    return super.updateObjectsByQuery(className, { ...schema, fields }, query, update, transactionalSession);
  }
}

module.exports = {
  appId: 'nemesis-ble-remote',
  masterKey: 'bleremote-master',
  port: 1337,
  mountPath: '/parse',
  allowClientClassCreation: true,
  databaseAdapter: new BytesUpdatingPostgresAdapter({
    uri: 'postgres://bleremote:bleremote@localhost:5432/bleremote',
  }),
  // a database adapter of one's own needs a files adapter named too; the app keeps no files
  filesAdapter: '@parse/fs-files-adapter',
};
