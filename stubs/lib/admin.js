// Stand-in for the app's backend, for tests and local runs (not the real server).
// Admin (stats, users, reports), legal, public settings, themes, devices and push binding, runtime features,
// diagnostics and resumable uploads, contact aliases and installation metadata.
'use strict';
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const S = require('./store');
const auth = require('./auth');
const media = require('./media');
const { db, fail, str, opt } = S;

const CHUNK = 256 * 1024;
const uploads = new Map();       // runtime upload id -> {id, ownerId, size, sha256, mime, name, parts: [Buffer], offset, url}
const aliases = new Map();       // userId -> {revision, entries: [{userId, displayName}], sourceSid}
const installs = new Map();      // installationId -> {userId, sequence, reportedAt, metadata}

const mustAdmin = (req) => { if (!req.user.isAdmin) fail(403, 'Только для администраторов'); };

function preset(name, mode, family, colors) {
  const t = { id: S.newId(), name, isDefault: false, isPreset: true,
    palette: { id: family + '-' + mode, name, mode, family, ...colors } };
  db.themes.set(t.id, t);
  return t;
}
preset('Лаванда', 'light', 'lavender', { primary: '#7C5CBF', secondary: '#A58BD9', background: '#F6F3FB', surface: '#FFFFFF',
  card: '#FFFFFF', text: '#1E1A26', textSecondary: '#6B6478', accent: '#B388FF', danger: '#D32F2F' }).isDefault = true;
preset('Ночная лаванда', 'dark', 'lavender', { primary: '#B39DDB', secondary: '#7E57C2', background: '#15121C', surface: '#1E1A26',
  card: '#262030', text: '#EDE7F6', textSecondary: '#A59DB5', accent: '#B388FF', danger: '#EF5350' });

function reportView(r) {
  const reporter = S.user(r.reporterId);
  return { id: r.id, targetType: r.targetType, targetId: r.targetId, reason: r.reason, comment: r.comment, status: r.status,
    createdAt: r.createdAt, reporter: S.userBrief(reporter), reporterName: S.fullName(reporter), preview: r.preview,
    targetAuthor: S.userBrief(S.user(r.authorId)) };
}
/** Finds what a report points at: its text and author, and how to remove it. */
function target(type, id) {
  if (type === 'user') { const u = S.user(id); return u && { text: S.fullName(u), authorId: u.id, remove: null }; }
  if (type === 'message') {
    for (const list of db.messages.values()) {
      const m = list.find((x) => x.id === id);
      if (m) return { text: m.text, authorId: m.senderId, remove: () => { m.deletedAt = S.now(); S.emitTo([...db.chats.get(m.chatId).members.keys()], 'message:deleted', { chatId: m.chatId, id }); } };
    }
  }
  if (type === 'post') { const p = db.posts.get(id); return p && { text: p.text, authorId: p.authorId, remove: () => { p.deletedAt = S.now(); } }; }
  if (type === 'comment') {
    for (const p of db.posts.values()) {
      const c = p.comments.find((x) => x.id === id);
      if (c) return { text: c.text, authorId: c.authorId, remove: () => { c.deletedAt = S.now(); } };
    }
  }
  if (type === 'status') { const s = db.statuses.find((x) => x.id === id); return s && { text: s.caption, authorId: s.authorId, remove: () => { s.deletedAt = S.now(); } }; }
  return null;
}

function aliasSnapshot(userId) {
  const a = aliases.get(userId) || { revision: 0, entries: [] };
  return { schemaVersion: 1, revision: String(a.revision), entries: a.entries };
}

function register(api) {
  api.get('/admin/stats', (req) => {
    mustAdmin(req);
    return { users: [...db.users.values()].filter((u) => !u.deleted && !u.system).length, families: db.families.size,
      posts: [...db.posts.values()].filter((p) => !p.deletedAt).length, events: db.events.size, chats: db.chats.size,
      messages: [...db.messages.values()].reduce((n, l) => n + l.length, 0) };
  });
  api.get('/admin/users', (req) => {
    mustAdmin(req);
    const q = str(req.query.q).toLowerCase();
    return [...db.users.values()].filter((u) => !u.deleted && !u.system && (!q || [u.firstName, u.lastName, u.login, u.phone]
      .some((f) => f && f.toLowerCase().includes(q)))).map((u) => ({ ...S.userBrief(u), isAdmin: !!u.isAdmin, isActive: u.isActive !== false }));
  });
  api.post('/admin/users/:id/admin', (req) => {
    mustAdmin(req);
    const u = S.mustUser(req.params.id);
    u.isAdmin = !!req.body.isAdmin;
    return { ok: true, id: u.id, isAdmin: u.isAdmin };
  });
  api.post('/admin/users/:id/active', (req) => {
    mustAdmin(req);
    const u = S.mustUser(req.params.id);
    if (u.id === req.user.id) fail(400, 'Нельзя заблокировать себя');
    u.isActive = !!req.body.isActive;
    if (!u.isActive) for (const s of db.sessions.values()) if (s.userId === u.id && S.rt.io) S.rt.io.in('s:' + s.id).disconnectSockets(true);
    return { ok: true, id: u.id, isActive: u.isActive };
  });

  api.post('/reports', (req) => {
    const b = req.body || {};
    if (!['message', 'status', 'post', 'comment', 'user'].includes(b.targetType)) fail(400, 'Неверный тип жалобы');
    if (!['spam', 'abuse', 'nudity', 'violence', 'hate', 'other'].includes(b.reason)) fail(400, 'Неверная причина');
    const t = target(b.targetType, str(b.targetId));
    if (!t) fail(404, 'Объект жалобы не найден');
    const r = { id: S.newId(), targetType: b.targetType, targetId: str(b.targetId), reason: b.reason, comment: opt(b.comment),
      status: 'open', createdAt: S.now(), reporterId: req.user.id, authorId: t.authorId, preview: { text: t.text } };
    db.reports.push(r);
    S.emitTo(S.admins(), 'report:new', { id: r.id });
    return { ok: true, id: r.id };
  });
  api.get('/admin/reports', (req) => {
    mustAdmin(req);
    const status = str(req.query.status) || 'open';
    return db.reports.filter((r) => r.status === status).map(reportView);
  });
  api.post('/admin/reports/:id/resolve', (req) => {
    mustAdmin(req);
    const r = db.reports.find((x) => x.id === req.params.id);
    if (!r) fail(404, 'Жалоба не найдена');
    const action = str(req.body.action);
    if (!['dismiss', 'delete_content', 'ban_user'].includes(action)) fail(400, 'Неверное действие');
    const t = target(r.targetType, r.targetId);
    if (action === 'delete_content' && t && t.remove) t.remove();
    if (action === 'ban_user' && t && t.authorId && !S.user(t.authorId).isAdmin) {
      S.user(t.authorId).isActive = false;
      for (const s of db.sessions.values()) if (s.userId === t.authorId && S.rt.io) S.rt.io.in('s:' + s.id).disconnectSockets(true);
    }
    r.status = 'resolved';
    r.action = action;
    return { ok: true };
  });

  api.get('/legal/meta', () => ({ termsVersion: auth.TERMS_VERSION, termsUrl: '/legal/terms', privacyUrl: '/legal/privacy',
    supportUrl: '/legal/support', operatorName: 'Local test server', contactEmail: 'support@localhost' }));

  api.get('/settings/public', () => ({ ...db.settings }));
  const setting = (key, field, min, max) => (req) => {
    mustAdmin(req);
    const v = Number(req.body[field]);
    if (!Number.isInteger(v) || v < min || v > max) fail(400, `${field} must be ${min}..${max}`);
    db.settings[key] = v;
    S.emitAll('settings:updated', { [key]: v });
    return { [field]: v };
  };
  api.post('/settings/status-ttl-hours', setting('statusTtlHours', 'hours', 1, 168));
  api.post('/settings/status-photo-seconds', setting('statusPhotoSeconds', 'seconds', 1, 60));
  api.post('/settings/heritage', media.upload, (req) => {
    mustAdmin(req);
    db.settings.heritageImageUrl = media.saveUpload(req, 'settings').url;
    S.emitAll('settings:updated', { heritageImageUrl: db.settings.heritageImageUrl });
    return { url: db.settings.heritageImageUrl };
  });

  // Themes: a shared catalogue; admins edit it, everyone applies one to their account.
  const themeOf = (id) => { const t = db.themes.get(id); if (!t) fail(404, 'Тема не найдена'); return t; };
  const setDefault = (t) => { for (const x of db.themes.values()) x.isDefault = x === t; S.emitAll('theme:default', { id: t.id }); };
  api.get('/themes', () => [...db.themes.values()]);
  api.post('/themes', (req) => {
    mustAdmin(req);
    const b = req.body || {};
    if (!str(b.name) || !b.palette || typeof b.palette !== 'object') fail(400, 'Укажите название и палитру');
    const t = { id: S.newId(), name: str(b.name), isDefault: false, isPreset: false, palette: b.palette };
    db.themes.set(t.id, t);
    if (b.isDefault) setDefault(t);
    S.emitAll('theme:created', t);
    return t;
  });
  api.put('/themes/:id', (req) => {
    mustAdmin(req);
    const t = themeOf(req.params.id);
    if (str(req.body.name)) t.name = str(req.body.name);
    if (req.body.palette && typeof req.body.palette === 'object') t.palette = req.body.palette;
    if (req.body.isDefault === true) setDefault(t);
    S.emitAll('theme:updated', t);
    return t;
  });
  api.delete('/themes/:id', (req) => {
    mustAdmin(req);
    const t = themeOf(req.params.id);
    if (t.isPreset) fail(400, 'Заготовку удалить нельзя');
    db.themes.delete(t.id);
    for (const u of db.users.values()) if (u.themeId === t.id) u.themeId = null;
    S.emitAll('theme:deleted', { id: t.id });
    return { ok: true };
  });
  api.post('/themes/apply/:id', (req) => { req.user.themeId = themeOf(req.params.id).id; return S.userModel(req.user); });
  api.post('/themes/:id/default', (req) => { mustAdmin(req); setDefault(themeOf(req.params.id)); return { ok: true }; });

  // Devices and push binding. No push is sent from a stand-in; the socket covers a running app.
  api.post('/devices', (req) => {
    const token = str(req.body.fcmToken);
    if (!token) fail(400, 'fcmToken required');
    db.devices.set(token, { userId: req.user.id, sid: req.session.id, platform: str(req.body.platform) || 'android' });
    return { ok: true };
  });
  api.delete('/devices', (req) => {
    const d = db.devices.get(str(req.body && req.body.fcmToken));
    if (d && d.userId === req.user.id) db.devices.delete(str(req.body.fcmToken));
    return { ok: true };
  });
  api.post('/devices/cache-binding128', (req) => {
    const token = str(req.body.fcmToken);
    if (!token) fail(400, 'fcmToken required');
    const d = db.devices.get(token) || { userId: req.user.id, sid: req.session.id, platform: 'android' };
    if (d.userId !== req.user.id) fail(409, 'Токен привязан к другому аккаунту');
    d.sid = req.session.id;
    d.deviceId = d.deviceId || crypto.randomBytes(12).toString('base64url');
    d.association = crypto.createHash('sha256').update(token + ':' + d.sid).digest('base64url').slice(0, 32);
    db.devices.set(token, d);
    return { v: 1, ready: true, recipientId: req.user.id, recipientSessionId128: req.session.id,
      installationAssociationId128: d.association, deviceId128: d.deviceId };
  });

  api.get('/runtime/features', () => ({ schema: 1, flags: { diagnostics_v1: false } }));
  api.post('/runtime/diagnostics', (req) => ({ ok: true, accepted: Array.isArray(req.body.samples) ? req.body.samples.length : 0 }));

  // Resumable uploads: create {size, sha256?, mime?, name?} -> state; 256 KiB chunks at the current offset; complete
  // checks the size (and sha256 when given) and publishes the file under /uploads/.
  const state = (u) => ({ id: u.id, size: u.size, offset: u.offset, chunkSize: CHUNK, complete: !!u.url, url: u.url || null,
    reference: u.url ? u.id : null, mime: u.mime, name: u.name, sha256: u.sha256 });
  const uploadOf = (req) => { const u = uploads.get(req.params.id); if (!u || u.ownerId !== req.user.id) fail(404, 'Загрузка не найдена'); return u; };
  api.post('/runtime/uploads', (req) => {
    const b = req.body || {};
    const size = Number(b.size);
    if (!Number.isInteger(size) || size < 0 || size > 200 * 1024 * 1024) fail(400, 'Неверный размер');
    const u = { id: crypto.randomBytes(16).toString('base64url'), ownerId: req.user.id, size, sha256: opt(b.sha256),
      mime: str(b.mime) || 'application/octet-stream', name: opt(b.name), parts: [], offset: 0, url: null };
    uploads.set(u.id, u);
    return state(u);
  });
  api.get('/runtime/uploads/:id', (req) => state(uploadOf(req)));
  api.post('/runtime/uploads/:id/chunk', media.upload, (req) => {
    const u = uploadOf(req);
    const offset = Number(req.query.offset);
    if (u.url) fail(409, 'Загрузка уже завершена');
    if (offset !== u.offset) fail(409, `offset must be ${u.offset}`);
    const buf = req.file ? req.file.buffer : Buffer.alloc(0);
    if (buf.length > CHUNK || offset + buf.length > u.size || (buf.length < CHUNK && offset + buf.length !== u.size)) fail(400, 'Неверный размер части');
    u.parts.push(buf);
    u.offset += buf.length;
    return state(u);
  });
  api.post('/runtime/uploads/:id/complete', (req) => {
    const u = uploadOf(req);
    if (u.url) return state(u);
    if (u.offset !== u.size) fail(409, `offset must be ${u.size}`);
    const all = Buffer.concat(u.parts);
    if (u.sha256 && crypto.createHash('sha256').update(all).digest('hex') !== u.sha256.toLowerCase()) fail(422, 'Контрольная сумма не совпала');
    const name = 'runtime/' + u.id + '.bin';
    fs.mkdirSync(path.join(media.UPLOAD_DIR, 'runtime'), { recursive: true });
    fs.writeFileSync(path.join(media.UPLOAD_DIR, name), all);
    db.uploads.set(name, { file: name, mime: u.mime, size: u.size, ownerId: u.ownerId });
    u.url = '/uploads/' + name;
    u.parts = [];
    return state(u);
  });

  // Contact aliases: one list per account, written by the device chosen as its source.
  api.get('/users/me/contact-aliases', (req) => aliasSnapshot(req.user.id));
  api.get('/users/me/contact-aliases/source', (req) => {
    const a = aliases.get(req.user.id);
    const current = !!a && a.sourceSid === req.session.id;
    return { schemaVersion: 1, revision: String(a ? a.revision : 0), selected: current, isCurrentSource: current, canWrite: true };
  });
  api.post('/users/me/contact-aliases/source', (req) => {
    const a = aliases.get(req.user.id) || { revision: 0, entries: [] };
    if (str(req.body.baseRevision) !== String(a.revision)) fail(409, 'Ревизия изменилась');
    aliases.set(req.user.id, { ...a, sourceSid: req.session.id });
    return aliasSnapshot(req.user.id);
  });
  api.put('/users/me/contact-aliases', (req) => {
    const a = aliases.get(req.user.id) || { revision: 0, entries: [] };
    if (a.sourceSid && a.sourceSid !== req.session.id) fail(403, 'Это устройство не источник контактов');
    if (str(req.body.baseRevision) !== String(a.revision)) fail(409, 'Ревизия изменилась');
    const entries = (Array.isArray(req.body.entries) ? req.body.entries : [])
      .map((e) => ({ userId: str(e && e.userId), displayName: str(e && e.displayName) })).filter((e) => e.userId && e.displayName);
    if (new Set(entries.map((e) => e.userId)).size !== entries.length || entries.length > 10000) fail(400, 'Неверный список');
    entries.sort((x, y) => (x.userId < y.userId ? -1 : 1));
    aliases.set(req.user.id, { revision: a.revision + 1, entries, sourceSid: req.session.id });
    return aliasSnapshot(req.user.id);
  });

  api.post('/app/installation-metadata', (req) => {
    const b = req.body || {};
    if (b.schemaVersion !== 1 || !/^[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$/i.test(str(b.installationId))) {
      fail(400, 'Неверные данные установки');
    }
    const seq = Number(b.reportSequence);
    const prev = installs.get(b.installationId);
    if (!Number.isInteger(seq) || seq < 0 || (prev && (prev.userId !== req.user.id || seq < prev.sequence))) fail(409, 'Устаревший отчёт');
    const reportedAt = new Date();
    installs.set(b.installationId, { userId: req.user.id, sequence: seq, reportedAt, metadata: b });
    return { ok: true, schemaVersion: 1, acceptedSequence: seq, metadataReportedAt: reportedAt.toISOString(),
      freshUntil: new Date(reportedAt.getTime() + 86400000).toISOString() };
  });
}

module.exports = { register };
