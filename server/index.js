// Local Parse backend of the Pidio app: the real parse-server on PostgreSQL, 127.0.0.1:1337/parse.
process.chdir(__dirname); // parse-server keeps its log folder, and the files adapter its uploads, in the working directory
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const PORT = 1337;
const HOST = '127.0.0.1';
const SERVER_URL = `http://${HOST}:${PORT}/parse`;

const config = {
  databaseURI: 'postgres://pidio:pidio@127.0.0.1:5432/pidio',
  appId: 'pidio',
  clientKey: 'pidio-client-key',
  masterKey: 'pidio-master-key', // local only; seed.js uses it too
  serverURL: SERVER_URL,
  publicServerURL: SERVER_URL,
  appName: 'Pidio',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  enableSanitizedErrorResponse: false,
  filesAdapter: new FSFilesAdapter(),
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  emailAdapter: require('./log-mail-adapter'),
};

async function main() {
  const server = new ParseServer(config);
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  const httpServer = app.listen(PORT, HOST, (err) => {
    if (err) {
      console.error('Parse server could not listen:', err);
      process.exit(1);
    }
    console.log(`Parse server running on ${SERVER_URL}`);
  });
  httpServer.on('error', (err) => {
    console.error('Parse server error:', err);
    process.exit(1);
  });
}

main().catch((err) => {
  console.error('Parse server failed to start:', err);
  process.exit(1);
});
