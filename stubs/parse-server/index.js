// Local stand-in for the app's hosted Parse backend: parse-server on PostgreSQL, loopback only.
const path = require('path');
const fs = require('fs');
const dataDir = path.join(__dirname, '.data');
fs.mkdirSync(dataDir, { recursive: true });
process.chdir(dataDir); // before loading parse-server: its logs and files go under ./
const express = require('express');
const { ParseServer, FileSystemAdapter } = require('parse-server');

const PORT = 1337;
const serverURL = `http://localhost:${PORT}/parse`;

const config = {
  appId: 'ippo-local-app-id',
  clientKey: 'ippo-local-client-key',
  masterKey: 'ippo-local-master-key',
  databaseURI: 'postgres://postgres@127.0.0.1:54329/ippo', // started by start.sh
  filesAdapter: new FileSystemAdapter(),
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  serverURL,
  allowClientClassCreation: true,
  logLevel: 'warn',
  encodeParseObjectInCloudFunction: true,
  enableInsecureAuthAdapters: false,
  databaseOptions: { allowPublicExplain: false },
};
const configDefaults = { minVersion: 1, minRecommendedVersion: 1, workoutExpiryTime: 24 * 3600 * 1000 };

// A 1x1 GIF in the colour given by the path, e.g. /images/45ddae.gif.
function gif(hex) {
  return Buffer.concat([Buffer.from('GIF89a\x01\x00\x01\x00\x80\x00\x00', 'latin1'),
    Buffer.from(hex + 'ffffff', 'hex'), Buffer.from('2c000000000100010000020244010000' + '3b', 'hex')]);
}

// Adds the defaults missing from Parse Config (kept values win); Parse is parse-server's global.
async function seedConfig() {
  const current = await Parse.Config.get({ useMasterKey: true });
  const missing = {};
  for (const [k, v] of Object.entries(configDefaults)) if (current.get(k) === undefined) missing[k] = v;
  if (Object.keys(missing).length) await Parse.Config.save(missing);
}

(async () => {
  const server = new ParseServer(config);
  await server.start();
  const app = express();
  app.use('/parse', server.app); // also routes in-process Parse SDK calls (directAccess)
  await seedConfig();
  app.get('/images/:name', (req, res) => {
    const m = /^([0-9a-f]{6})\.gif$/.exec(req.params.name);
    m ? res.type('gif').send(gif(m[1])) : res.sendStatus(404);
  });
  app.listen(PORT, '127.0.0.1', () => console.log(`parse-server at ${serverURL}`));
})().catch(e => { console.error(e); process.exit(1); });
