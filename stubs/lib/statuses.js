// Stand-in for the app's backend, for tests and local runs (not the real server).
// Statuses (legacy, public files under /uploads/statuses/) and stories (private assets served only through
// /api/statuses/stories/media/<asset>/<original|thumb> to the audience the author chose), likes, views, comments.
'use strict';
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const S = require('./store');
const media = require('./media');
const { db, fail, str, opt } = S;

const PRIVATE_DIR = media.tempDir('stub-stories-');
const assets = new Map();          // assetId -> {id, ownerId, path, mime, size, width, height}
const storyContacts = new Map();   // authorId -> {revision, userIds:Set, available, complete, sourceSid}
const CAPS = { schemaVersion: 1, privacyEnforced: true, protectedMedia: true, authorContacts: true, privateStaging: true,
  contactsMatching114: true };

const alive = (s) => !s.deletedAt && Date.parse(s.createdAt) > Date.now() - db.settings.statusTtlHours * 3600000;
function canSee(s, viewerId) {
  if (s.authorId === viewerId) return true;
  if (S.isBlocked(s.authorId, viewerId) || S.isBlocked(viewerId, s.authorId)) return false;
  if (s.audience !== 'contacts') return true;
  const c = storyContacts.get(s.authorId);
  return !!c && c.userIds.has(viewerId);
}
function statusView(s, me) {
  const a = S.user(s.authorId) || { id: s.authorId };
  return {
    id: s.id, kind: s.kind, videoUrl: s.videoUrl, thumbUrl: s.thumbUrl, caption: s.caption, durationMs: s.durationMs,
    width: s.width, height: s.height, views: s.views.size, likes: s.likes.size, comments: s.comments.length,
    likedByMe: s.likes.has(me), mine: s.authorId === me,
    author: { id: a.id, firstName: a.firstName || '', middleName: a.middleName || '', lastName: a.lastName || '', avatarUrl: a.avatarUrl },
    createdAt: s.createdAt, audience: s.audience,
  };
}
function findStatus(req, id = req.params.id) {
  const s = db.statuses.find((x) => x.id === id && !x.deletedAt);
  if (!s || !canSee(s, req.user.id)) fail(404, 'Статус не найден');
  return s;
}
function listFor(me, filter) {
  return db.statuses.filter((s) => alive(s) && canSee(s, me) && filter(s)).sort((a, b) => (a.createdAt < b.createdAt ? 1 : -1));
}
/** One page of list by an opaque offset cursor. */
function page(list, cursor, limit) {
  const offset = Number(Buffer.from(str(cursor), 'base64url').toString() || 0) || 0;
  const n = Math.max(1, Math.min(Number(limit) || 10, 100));
  const items = list.slice(offset, offset + n);
  return { items, nextCursor: offset + n < list.length ? Buffer.from(String(offset + n)).toString('base64url') : null };
}
const envelope = (p, me) => ({ ...CAPS, items: p.items.map((s) => statusView(s, me)), nextCursor: p.nextCursor });

function newStatus(authorId, fields) {
  const s = {
    id: S.newId(), authorId, kind: fields.kind === 'photo' ? 'photo' : 'video', videoUrl: fields.videoUrl,
    thumbUrl: fields.thumbUrl || null, caption: opt(fields.caption), durationMs: Number(fields.durationMs) || null,
    width: Number(fields.width) || null, height: Number(fields.height) || null, audience: fields.audience,
    views: new Set(), likes: new Set(), comments: [], createdAt: S.now(), deletedAt: null,
  };
  if (!s.durationMs && s.kind === 'photo') s.durationMs = db.settings.statusPhotoSeconds * 1000;
  db.statuses.push(s);
  for (const id of new Set([...db.chats.values()].filter((c) => c.members.has(authorId)).flatMap((c) => [...c.members.keys()]))) {
    if (id !== authorId && canSee(s, id)) S.emitTo([id], 'chat:updated', { statusAuthorId: authorId });
  }
  return s;
}

function like(req, s) {
  if (s.likes.has(req.user.id)) s.likes.delete(req.user.id); else {
    s.likes.add(req.user.id);
    if (s.authorId !== req.user.id) S.emitTo([s.authorId], 'notification', { type: 'status_like', statusId: s.id, userId: req.user.id });
  }
  return { liked: s.likes.has(req.user.id), likes: s.likes.size };
}
function comment(req, s) {
  const text = str(req.body.text);
  if (!text) fail(400, 'Пустой комментарий');
  const c = { id: S.newId(), text, authorId: req.user.id, createdAt: S.now() };
  s.comments.push(c);
  if (s.authorId !== req.user.id) S.emitTo([s.authorId], 'notification', { type: 'status_comment', statusId: s.id, userId: req.user.id });
  return commentView(c);
}
const commentView = (c) => ({ id: c.id, text: c.text, author: S.userBrief(S.user(c.authorId)), createdAt: c.createdAt });
function removeComment(req) {
  for (const s of db.statuses) {
    const i = s.comments.findIndex((c) => c.id === req.params.id);
    if (i < 0) continue;
    if (s.comments[i].authorId !== req.user.id && s.authorId !== req.user.id) fail(403, 'Нет прав');
    s.comments.splice(i, 1);
    return { ok: true };
  }
  return fail(404, 'Комментарий не найден');
}
function removeStatus(req) {
  const s = findStatus(req);
  if (s.authorId !== req.user.id && !req.user.isAdmin) fail(403, 'Нет прав');
  s.deletedAt = S.now();
  return { ok: true };
}

function register(api) {
  // Legacy statuses.
  api.get('/statuses', (req) => page(listFor(req.user.id, (s) => s.audience === 'legacy_public'), req.query.cursor, req.query.limit)
    .items.map((s) => statusView(s, req.user.id)));
  api.get('/statuses/by/:authorId', (req) => listFor(req.user.id, (s) => s.authorId === req.params.authorId && s.audience === 'legacy_public')
    .map((s) => statusView(s, req.user.id)));
  api.post('/statuses/upload', media.upload, (req) => {
    if (req.file && req.file.size > 28 * 1024 * 1024) fail(413, 'Файл слишком большой');
    return { url: media.saveUpload(req, 'statuses').url };
  });
  api.post('/statuses', (req) => {
    const b = req.body || {};
    const own = (u) => u && /^\/uploads\/statuses\/[A-Za-z0-9_-]{1,80}\.[A-Za-z0-9]{1,8}$/.test(u) && db.uploads.has(u.slice(9));
    if (!own(b.videoUrl) || (b.thumbUrl && !own(b.thumbUrl))) fail(400, 'Сначала загрузите файл');
    return statusView(newStatus(req.user.id, { ...b, audience: 'legacy_public' }), req.user.id);
  });
  api.delete('/statuses/:id', removeStatus);
  api.post('/statuses/:id/like', (req) => like(req, findStatus(req)));
  api.post('/statuses/:id/view', (req) => { findStatus(req).views.add(req.user.id); return { ok: true }; });
  api.get('/statuses/:id/comments', (req) => findStatus(req).comments.map(commentView));
  api.post('/statuses/:id/comments', (req) => comment(req, findStatus(req)));
  api.delete('/statuses/comments/:id', removeComment);

  // Stories.
  api.get('/statuses/stories/capabilities', () => CAPS);
  api.get('/statuses/stories', (req) => {
    const me = req.user.id;
    const scope = req.query.scope === 'contacts' ? 'contacts' : 'public';
    const list = listFor(me, (s) => (scope === 'contacts' ? s.audience === 'contacts' : s.audience !== 'contacts'));
    return envelope(page(list, req.query.cursor, req.query.limit), me);
  });
  api.get('/statuses/stories/by/:authorId', (req) => envelope(page(listFor(req.user.id,
    (s) => s.authorId === req.params.authorId), req.query.cursor, req.query.limit || 30), req.user.id));
  api.post('/statuses/stories/upload', media.upload, (req) => {
    const f = req.file;
    if (!f) fail(400, 'Файл не передан');
    if (!/^(image\/(jpeg|png|webp)|video\/mp4)$/.test(f.mimetype)) fail(415, 'Неподдерживаемый тип файла');
    if (f.size > 28 * 1024 * 1024) fail(413, 'Файл слишком большой');
    const id = crypto.randomBytes(18).toString('base64url');
    const p = path.join(PRIVATE_DIR, id);
    fs.writeFileSync(p, f.buffer);
    assets.set(id, { id, ownerId: req.user.id, path: p, mime: f.mimetype, size: f.size, used: false, ...media.imageSize(f.buffer) });
    return { schemaVersion: 1, ownerBound: true, privateStaging: true, assetId: id };
  });
  api.post('/statuses/stories', (req) => {
    const b = req.body || {};
    if (!['public', 'contacts'].includes(b.audience)) fail(400, 'Неизвестная аудитория истории');
    const own = (id) => { const a = assets.get(str(id)); if (!a || a.ownerId !== req.user.id || a.used) fail(400, 'Сначала загрузите файл'); return a; };
    const m = own(b.mediaAssetId);
    const t = b.thumbAssetId ? own(b.thumbAssetId) : null;
    m.used = true;
    if (t) t.used = true;
    const url = (a, v) => `/api/statuses/stories/media/${a.id}/${v}`;
    const s = newStatus(req.user.id, {
      kind: b.kind, caption: b.caption, durationMs: b.durationMs, audience: b.audience, width: m.width, height: m.height,
      videoUrl: url(m, 'original'), thumbUrl: t ? url(t, 'thumb') : (m.mime.startsWith('image/') ? url(m, 'thumb') : null),
    });
    s.assets = [m.id, t && t.id].filter(Boolean);
    return envelope({ items: [s], nextCursor: null }, req.user.id);
  });
  api.get('/statuses/stories/media/:assetId/:variant', (req, res) => {
    const a = assets.get(req.params.assetId);
    if (!a || !['original', 'thumb'].includes(req.params.variant)) fail(404, 'Медиа не найдено');
    const s = db.statuses.find((x) => x.assets && x.assets.includes(a.id));
    if (a.ownerId !== req.user.id && !(s && alive(s) && canSee(s, req.user.id))) fail(404, 'Медиа не найдено');
    res.set({ 'Content-Type': a.mime, 'Cache-Control': 'no-store' });
    res.sendFile(a.path, { headers: { 'Content-Type': a.mime }, cacheControl: false, lastModified: false, etag: false });
    return res;
  });
  api.delete('/statuses/stories/:id', removeStatus);
  api.post('/statuses/stories/:id/view', (req) => { findStatus(req).views.add(req.user.id); return { ok: true }; });
  api.post('/statuses/stories/:id/like', (req) => like(req, findStatus(req)));
  api.get('/statuses/stories/:id/comments', (req) => findStatus(req).comments.map(commentView));
  api.post('/statuses/stories/:id/comments', (req) => comment(req, findStatus(req)));
  api.delete('/statuses/stories/comments/:id', removeComment);
  api.get('/statuses/stories/contacts/source', (req) => {
    const c = storyContacts.get(req.user.id);
    const current = !!c && c.sourceSid === req.session.id;
    return { schemaVersion: 1, canWrite: true, selected: current, available: !!c && c.available,
      complete: !!c && c.complete, revision: String(c ? c.revision : 0), isCurrentSource: current };
  });
  api.put('/statuses/stories/contacts', (req) => {
    const b = req.body || {};
    const c = storyContacts.get(req.user.id) || { revision: 0 };
    if (str(b.baseRevision) !== String(c.revision)) fail(409, 'Список контактов изменился');
    const ids = Array.isArray(b.userIds) ? b.userIds.map(String) : [];
    if (ids.length > 500) fail(400, 'Слишком много контактов');
    storyContacts.set(req.user.id, { revision: c.revision + 1, userIds: new Set(ids), available: !!b.available,
      complete: !!b.complete, sourceSid: req.session.id });
    return { schemaVersion: 1, selected: true, isCurrentSource: true, available: !!b.available, complete: !!b.complete };
  });
}

module.exports = { register };
