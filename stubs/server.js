#!/usr/bin/env node
// Stand-in for the app's backend, for tests and local runs (not the real server).
// REST under /api/, uploaded files under /uploads/, Socket.IO at the default path /socket.io/.
// State lives in memory and is gone when the process ends.
//   node stubs/server.js [--port 8080] [--host 127.0.0.1]      (env: STUB_PORT, STUB_HOST)
// A fixed admin account exists from the start: login STUB_ADMIN_LOGIN (default "admin"),
// password STUB_ADMIN_PASSWORD (default "admin12345"), phone +70000000000.
// The app update it offers: STUB_UPDATE_VERSION_CODE, STUB_UPDATE_VERSION_NAME, STUB_UPDATE_APK (see README).
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const express = require('express');
const S = require('./lib/store');
const auth = require('./lib/auth');
const media = require('./lib/media');
const realtime = require('./lib/realtime');

function arg(name) {
  const i = process.argv.indexOf('--' + name);
  return i > 0 ? process.argv[i + 1] : undefined;
}
const port = Number(arg('port') || process.env.STUB_PORT || 8080);
const host = arg('host') || process.env.STUB_HOST || '127.0.0.1';

/** Route registration for the modules: a handler returns the JSON body (or sends it itself). */
function makeApi(router) {
  const api = {};
  for (const m of ['get', 'post', 'put', 'patch', 'delete']) {
    api[m] = (path, ...handlers) => {
      const fn = handlers.pop();
      router[m](path, ...handlers, (req, res, next) => {
        try {
          const out = fn(req, res);
          if (out !== res && !res.headersSent) res.json(out === undefined ? { ok: true } : out);
        } catch (e) { next(e); }
      });
    };
  }
  return api;
}

const app = express();
app.disable('x-powered-by');
app.disable('etag');
app.set('trust proxy', 'loopback');
// The version offered to the app: STUB_UPDATE_VERSION_CODE and STUB_UPDATE_VERSION_NAME (unset: the app's own,
// 283 and 1.31.0); STUB_UPDATE_APK names the file served at its download url.
const update = { code: Number(process.env.STUB_UPDATE_VERSION_CODE || 283), name: process.env.STUB_UPDATE_VERSION_NAME || '1.31.0' };
update.url = `/uploads/app/app-${update.name}.apk`;
if (process.env.STUB_UPDATE_APK) app.get(update.url, (req, res) => res.sendFile(path.resolve(process.env.STUB_UPDATE_APK)));
// Files go back with the type they were uploaded with (voice pre-checks want audio/*).
app.use('/uploads', express.static(media.UPLOAD_DIR, { fallthrough: false, setHeaders(res, file) {
  const rec = S.db.uploads.get(path.relative(media.UPLOAD_DIR, file).split(path.sep).join('/'));
  if (rec) res.setHeader('Content-Type', rec.mime);
} }));

const router = express.Router();
router.use(express.json({ limit: '10mb', strict: false }));
router.use(auth.middleware);
const api = makeApi(router);
api.get('/app/version', () => ({
  versionCode: update.code, versionName: update.name, url: update.url, notes: '', mandatory: false, abiUrls: {},
}));
auth.register(api);
for (const m of ['chats', 'media', 'statuses', 'social', 'family', 'admin', 'calls', 'games']) require('./lib/' + m).register(api);
router.use((req, res, next) => next(new S.HttpError(404, `Cannot ${req.method} /api${req.path}`)));
app.use('/api', router);

// Nest-style error bodies, which the app shows by their `message`.
app.use((err, req, res, next) => { // eslint-disable-line no-unused-vars
  let status = err.status || err.statusCode || 500;
  if (err.code === 'LIMIT_FILE_SIZE') status = 413;
  if (status >= 500) console.error(err);
  res.status(status).json({
    statusCode: status, message: status >= 500 ? 'Internal server error' : err.message, error: http.STATUS_CODES[status],
  });
});

auth.createUser({
  login: process.env.STUB_ADMIN_LOGIN || 'admin', phone: '+70000000000', password: process.env.STUB_ADMIN_PASSWORD || 'admin12345',
  firstName: 'Admin', lastName: 'Stub', isAdmin: true, acceptTerms: true,
});

for (const sig of ['SIGINT', 'SIGTERM']) process.on(sig, () => process.exit(0));
process.on('exit', () => { for (const d of media.tempDirs) fs.rmSync(d, { recursive: true, force: true }); });

const server = http.createServer(app);
// Idle keep-alive connections stay open, as the app's clients expect: they don't retry a request on a closed one.
server.keepAliveTimeout = 0;
realtime.attach(server);
server.listen(port, host, () => console.log(`[stub] backend stand-in on http://${host}:${server.address().port}`));
