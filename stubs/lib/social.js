// Stand-in for the app's backend, for tests and local runs (not the real server).
// The feed (posts, reactions, comments) and channels (subscriptions, channel posts, settings, bots, and weather
// from the file STUB_CHANNEL_WEATHER names, in place of the outside forecast source).
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const S = require('./store');
const { db, fail, str, opt } = S;

const PAGE = 20;
const approvedIn = (familyId, userId) => [...db.memberships.values()]
  .some((m) => m.familyId === familyId && m.userId === userId && m.status === 'approved');
const familyRole = (familyId, userId) => ([...db.memberships.values()]
  .find((m) => m.familyId === familyId && m.userId === userId && m.status === 'approved') || {}).role;

function channelOf(id) {
  const c = db.channels.get(id);
  if (!c || c.deletedAt) fail(404, 'Канал не найден');
  return c;
}
// A channel's weather comes from an outside forecast service; here from the JSON file STUB_CHANNEL_WEATHER names,
// {"<channel slug>": {version: 1, updatedAt, current: {temperature, description, symbol, wind}, hourly, daily}},
// read on each request (an empty file gives none). The channel's id is added as channelId.
function weatherOf(c) {
  const file = process.env.STUB_CHANNEL_WEATHER;
  const w = file && fs.existsSync(file) ? JSON.parse(fs.readFileSync(file, 'utf8') || '{}')[c.slug] : null;
  return w ? { ...w, channelId: c.id } : null;
}
const canManage = (c, userId) => ['owner', 'admin'].includes((c.members.get(userId) || {}).role) || !!(S.user(userId) || {}).isAdmin;
function channelView(c, me) {
  const m = c.members.get(me);
  return {
    id: c.id, name: c.name, slug: c.slug, description: c.description, avatarUrl: c.avatarUrl, subscribed: !!m,
    role: m ? m.role : null, _count: { members: c.members.size }, commentsEnabled: c.commentsEnabled,
    likesEnabled: c.likesEnabled, muted: !!(m && m.muted), pinned: !!(m && m.pinned), createdAt: c.createdAt,
    weather: weatherOf(c),
  };
}

function canSeePost(p, me) {
  if (p.deletedAt) return false;
  if (p.channelId) return !!db.channels.get(p.channelId) && !db.channels.get(p.channelId).deletedAt;
  if (p.familyId && p.visibility !== 'public') return approvedIn(p.familyId, me) || p.authorId === me;
  return true;
}
function audienceOf(p) {
  if (p.channelId) return [...db.channels.get(p.channelId).members.keys()];
  if (p.familyId && p.visibility !== 'public') {
    return [...db.memberships.values()].filter((m) => m.familyId === p.familyId && m.status === 'approved').map((m) => m.userId);
  }
  return [...db.users.keys()];
}
const groups = (reactions) => Object.entries([...reactions.values()].reduce((acc, t) => ({ ...acc, [t]: (acc[t] || 0) + 1 }), {}))
  .map(([type, count]) => ({ type, count }));
function postView(p, me) {
  const a = S.user(p.authorId) || {};
  const ch = p.channelId && db.channels.get(p.channelId);
  const fam = p.familyId && db.families.get(p.familyId);
  const mod = p.authorId === me || (ch ? canManage(ch, me) : !!(S.user(me) || {}).isAdmin ||
    (p.familyId && familyRole(p.familyId, me) === 'moderator'));
  return {
    id: p.id, author: { id: a.id, firstName: a.firstName || '', lastName: a.lastName || '', avatarUrl: a.avatarUrl },
    text: p.text, familyId: p.familyId, family: fam ? { id: fam.id, name: fam.name } : null, visibility: p.visibility,
    createdAt: p.createdAt, _count: { comments: p.comments.filter((c) => !c.deletedAt).length, reactions: p.reactions.size },
    myReaction: p.reactions.get(me) || null, media: p.media, attachments: p.media, channelId: p.channelId,
    channel: ch ? { id: ch.id, name: ch.name, avatarUrl: ch.avatarUrl } : null, reactionGroups: groups(p.reactions),
    canModerateComments: !!mod, canDeletePost: !!mod, canComment: !ch || ch.commentsEnabled, canReact: !ch || ch.likesEnabled,
  };
}
function postOf(req, id = req.params.postId) {
  const p = db.posts.get(id);
  if (!p || !canSeePost(p, req.user.id)) fail(404, 'Публикация не найдена');
  return p;
}
function newPost(authorId, b, extra) {
  const list = Array.isArray(b.media) ? b.media : Array.isArray(b.attachments) ? b.attachments : [];
  // A photo sent as {reference} names a finished runtime upload of the author's; it is served under that upload's url.
  const media = list.filter((m) => m && typeof m === 'object').map((m) => {
    if (!m.reference || m.url) return m;
    const up = db.uploads.get('runtime/' + str(m.reference) + '.bin');
    if (!up || up.ownerId !== authorId) fail(400, 'Файл не найден');
    return { ...m, url: '/uploads/' + up.file, mime: up.mime, size: up.size };
  });
  if (!str(b.text) && !media.length) fail(400, 'Пустая публикация');
  const p = {
    id: S.newId(), authorId, text: str(b.text), familyId: opt(b.familyId), channelId: null,
    visibility: b.visibility === 'public' ? 'public' : (b.familyId ? 'family' : 'public'), media, createdAt: S.now(),
    reactions: new Map(), comments: [], deletedAt: null, ...extra,
  };
  db.posts.set(p.id, p);
  return p;
}
function pageBefore(list, before, key = 'createdAt') {
  return list.filter((x) => !before || x[key] < before).sort((a, b) => (a[key] < b[key] ? 1 : -1)).slice(0, PAGE);
}
function commentView(c, me) {
  const a = S.user(c.authorId);
  return { id: c.id, author: S.userBrief(a), text: c.text, createdAt: c.createdAt, parentId: c.parentId,
    myReaction: c.reactions.get(me) || null, reactionGroups: groups(c.reactions) };
}
function commentOf(p, id) {
  const c = p.comments.find((x) => x.id === id && !x.deletedAt);
  if (!c) fail(404, 'Комментарий не найден');
  return c;
}
function react(req, target, post, on) {
  const me = req.user.id;
  const ch = post.channelId && db.channels.get(post.channelId);
  if (ch && !ch.likesEnabled) fail(403, 'Реакции отключены');
  if (on) target.reactions.set(me, str(req.body && req.body.type) || 'like'); else target.reactions.delete(me);
  S.emitTo(audienceOf(post), 'post:reaction', { postId: post.id, count: post.reactions.size });
  return { ok: true, myReaction: target.reactions.get(me) || null, reactionGroups: groups(target.reactions), count: target.reactions.size };
}

function register(api) {
  api.get('/feed', (req) => {
    const me = req.user.id;
    const fam = opt(req.query.familyId);
    const list = [...db.posts.values()].filter((p) => canSeePost(p, me) && (fam ? p.familyId === fam
      : !p.channelId || db.channels.get(p.channelId).members.has(me)));
    return pageBefore(list, opt(req.query.before)).map((p) => postView(p, me));
  });
  api.post('/posts', (req) => {
    const b = req.body || {};
    if (b.familyId && !approvedIn(str(b.familyId), req.user.id)) fail(403, 'Нет доступа к семье');
    const p = newPost(req.user.id, b, {});
    S.emitTo(audienceOf(p), 'post:new', { postId: p.id });
    return postView(p, req.user.id);
  });
  api.get('/posts/:postId', (req) => postView(postOf(req), req.user.id));
  api.delete('/posts/:postId', (req) => {
    const p = postOf(req);
    if (!postView(p, req.user.id).canDeletePost) fail(403, 'Нет прав');
    p.deletedAt = S.now();
    S.emitTo(audienceOf(p), 'post:deleted', { postId: p.id });
    return { ok: true };
  });
  api.post('/posts/:postId/react', (req) => { const p = postOf(req); return react(req, p, p, true); });
  api.delete('/posts/:postId/react', (req) => { const p = postOf(req); return react(req, p, p, false); });
  api.get('/posts/:postId/comments', (req) => postOf(req).comments.filter((c) => !c.deletedAt)
    .map((c) => commentView(c, req.user.id)));
  api.post('/posts/:postId/comments', (req) => {
    const p = postOf(req);
    if (!postView(p, req.user.id).canComment) fail(403, 'Комментарии отключены');
    const text = str(req.body.text);
    if (!text) fail(400, 'Пустой комментарий');
    const parentId = opt(req.body.parentId);
    if (parentId) commentOf(p, parentId);
    const c = { id: S.newId(), authorId: req.user.id, text, parentId, createdAt: S.now(), reactions: new Map(), deletedAt: null };
    p.comments.push(c);
    S.emitTo(audienceOf(p), 'comment:new', { postId: p.id, commentId: c.id });
    if (p.authorId !== req.user.id) S.emitTo([p.authorId], 'notification', { type: 'comment', postId: p.id });
    return commentView(c, req.user.id);
  });
  api.post('/posts/:postId/comments/:commentId/react', (req) => {
    const p = postOf(req); return react(req, commentOf(p, req.params.commentId), p, true);
  });
  api.delete('/posts/:postId/comments/:commentId/react', (req) => {
    const p = postOf(req); return react(req, commentOf(p, req.params.commentId), p, false);
  });
  api.delete('/posts/:postId/comments/:commentId', (req) => {
    const p = postOf(req);
    const c = commentOf(p, req.params.commentId);
    if (c.authorId !== req.user.id && !postView(p, req.user.id).canModerateComments) fail(403, 'Нет прав');
    c.deletedAt = S.now();
    S.emitTo(audienceOf(p), 'comment:deleted', { postId: p.id, commentId: c.id });
    return { ok: true };
  });

  // Channels.
  const byName = (a, b) => a.name.localeCompare(b.name) || (a.id < b.id ? -1 : 1);
  const after = (list, before) => { const i = before ? list.findIndex((c) => c.id === before) : -1; return list.slice(i + 1, i + 1 + PAGE); };
  api.get('/channels/mine', (req) => after([...db.channels.values()]
    .filter((c) => !c.deletedAt && c.members.has(req.user.id)).sort(byName), opt(req.query.before)).map((c) => channelView(c, req.user.id)));
  api.get('/channels', (req) => {
    const q = str(req.query.search).toLowerCase();
    return after([...db.channels.values()].filter((c) => !c.deletedAt &&
      (!q || c.name.toLowerCase().includes(q) || c.slug.includes(q))).sort(byName), opt(req.query.before))
      .map((c) => channelView(c, req.user.id));
  });
  api.post('/channels', (req) => {
    const b = req.body || {};
    const name = str(b.name);
    const slug = str(b.slug).toLowerCase() || name.toLowerCase().replace(/[^a-z0-9_-]+/g, '-').replace(/^-|-$/g, '');
    if (!name) fail(400, 'Укажите название');
    if (!/^[a-z0-9_-]{2,64}$/.test(slug)) fail(400, 'Недопустимый адрес канала');
    if ([...db.channels.values()].some((c) => !c.deletedAt && c.slug === slug)) fail(409, 'Адрес канала занят');
    const c = { id: S.newId(), name, slug, description: opt(b.description), avatarUrl: null, createdAt: S.now(),
      commentsEnabled: true, likesEnabled: true, members: new Map(), bots: [], deletedAt: null };
    c.members.set(req.user.id, { role: 'owner', muted: false, pinned: false });
    db.channels.set(c.id, c);
    return channelView(c, req.user.id);
  });
  api.get('/channels/:id', (req) => channelView(channelOf(req.params.id), req.user.id));
  api.delete('/channels/:id', (req) => {
    const c = channelOf(req.params.id);
    if ((c.members.get(req.user.id) || {}).role !== 'owner' && !req.user.isAdmin) fail(403, 'Нет прав');
    c.deletedAt = S.now();
    S.emitTo([...c.members.keys()], 'channel:updated', { channelId: c.id });
    return { ok: true };
  });
  api.get('/channels/:id/posts', (req) => {
    const c = channelOf(req.params.id);
    return pageBefore([...db.posts.values()].filter((p) => p.channelId === c.id && !p.deletedAt), opt(req.query.before))
      .map((p) => postView(p, req.user.id));
  });
  api.post('/channels/:id/posts', (req) => {
    const c = channelOf(req.params.id);
    if (!canManage(c, req.user.id)) fail(403, 'Публиковать может только администратор канала');
    const p = newPost(req.user.id, req.body || {}, { channelId: c.id, familyId: null, visibility: 'public' });
    S.emitTo([...c.members.keys()], 'channel:updated', { channelId: c.id, postId: p.id });
    return postView(p, req.user.id);
  });
  const subscribe = (on) => (req) => {
    const c = channelOf(req.params.id);
    const m = c.members.get(req.user.id);
    if (on && !m) c.members.set(req.user.id, { role: 'member', muted: false, pinned: false });
    if (!on && m) {
      if (m.role === 'owner') fail(400, 'Владелец не может отписаться');
      c.members.delete(req.user.id);
    }
    S.emitTo([req.user.id], 'channel:member-updated', { channelId: c.id });
    return channelView(c, req.user.id);
  };
  api.post('/channels/:id/subscribe', subscribe(true));
  api.delete('/channels/:id/subscribe', subscribe(false));
  const flag = (key) => (req) => {
    const c = channelOf(req.params.id);
    const m = c.members.get(req.user.id);
    if (!m) fail(403, 'Вы не подписаны на канал');
    m[key] = typeof req.body[key] === 'boolean' ? req.body[key] : !m[key];
    S.emitTo([req.user.id], 'channel:member-updated', { channelId: c.id });
    return { ok: true, [key]: m[key] };
  };
  api.post('/channels/:id/mute', flag('muted'));
  api.post('/channels/:id/pin', flag('pinned'));
  api.patch('/channels/:id', (req) => {
    const c = channelOf(req.params.id);
    if (!canManage(c, req.user.id)) fail(403, 'Нет прав');
    const b = req.body || {};
    if (b.name !== undefined && str(b.name)) c.name = str(b.name);
    if (b.description !== undefined) c.description = opt(b.description);
    for (const k of ['commentsEnabled', 'likesEnabled']) if (typeof b[k] === 'boolean') c[k] = b[k];
    S.emitTo([...c.members.keys()], 'channel:updated', { channelId: c.id });
    return channelView(c, req.user.id);
  });
  api.get('/channels/:id/bots', (req) => {
    const c = channelOf(req.params.id);
    if (!canManage(c, req.user.id)) fail(403, 'Нет прав');
    return c.bots.map(({ token, ...b }) => b);
  });
  api.post('/channels/:id/bots', (req) => {
    const c = channelOf(req.params.id);
    if (!canManage(c, req.user.id)) fail(403, 'Нет прав');
    const name = str(req.body.name);
    if (!name) fail(400, 'Укажите имя бота');
    const bot = { id: S.newId(), name, createdAt: S.now(), token: crypto.randomBytes(24).toString('base64url') };
    c.bots.push(bot);
    return bot;
  });
  api.delete('/channels/:id/bots/:botId', (req) => {
    const c = channelOf(req.params.id);
    if (!canManage(c, req.user.id)) fail(403, 'Нет прав');
    const i = c.bots.findIndex((b) => b.id === req.params.botId);
    if (i < 0) fail(404, 'Бот не найден');
    c.bots.splice(i, 1);
    return { ok: true };
  });
}

module.exports = { register, approvedIn, familyRole, postView };
