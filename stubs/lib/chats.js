// Stand-in for the app's backend, for tests and local runs (not the real server).
// Chats, members, messages, reads and deliveries, reactions, pins, blocks, search and presence.
'use strict';
const crypto = require('crypto');
const S = require('./store');
const media = require('./media');
const realtime = require('./realtime');
const { db, fail, str, opt } = S;

const PAGE = 40;
const MAX_TEXT = 20000;
const receipts = new Map(); // receipt -> {chatId, messageId, userId}
const SYSTEM_ID = 'heon-system';
const SYSTEM_CHATS = { events: 'Предложения: мероприятия', announcements: 'Предложения: объявления',
  voting: 'Предложения: голосования', admins: 'Администраторы' };

function newChat(type, fields, memberIds, ownerId) {
  const c = {
    id: S.newId(), type, title: opt(fields.title), avatarUrl: null, familyId: opt(fields.familyId),
    systemKey: fields.systemKey || null, self: !!fields.self, createdAt: S.now(), createdBy: ownerId, members: new Map(),
  };
  db.chats.set(c.id, c);
  db.messages.set(c.id, []);
  for (const id of new Set([ownerId, ...memberIds].filter(Boolean))) addMember(c, id, id === ownerId ? 'owner' : 'member');
  return c;
}
function addMember(c, userId, role = 'member') {
  if (c.members.has(userId)) return false;
  c.members.set(userId, {
    userId, role, joinedAt: S.now(), pinned: false, muted: false, archived: false, markedUnread: false,
    clearedAt: null, hidden: false, readAt: null,
  });
  return true;
}
const memberIds = (c) => [...c.members.keys()];
const peerOf = (c, me) => (c.type === 'direct' ? (c.self ? me : memberIds(c).find((id) => id !== me)) : null);

/** The chat and my membership; 404 for an unknown chat, 403 when I am not in it. */
function access(req, id = req.params.chatId) {
  const c = db.chats.get(id);
  if (!c) fail(404, 'Чат не найден');
  const m = c.members.get(req.user.id);
  if (!m) fail(403, 'Нет доступа к чату');
  return { c, m };
}
function findMessage(c, id) {
  const msg = (db.messages.get(c.id) || []).find((x) => x.id === id);
  if (!msg) fail(404, 'Сообщение не найдено');
  return msg;
}
const visible = (c, m) => (db.messages.get(c.id) || []).filter((x) => !m.clearedAt || x.createdAt > m.clearedAt);
const activePin = (x) => x.pinnedAt && !x.deletedAt && (!x.pinnedUntil || x.pinnedUntil > S.now());

function messageView(x) {
  const u = S.user(x.senderId);
  const reply = x.replyToId && (db.messages.get(x.chatId) || []).find((r) => r.id === x.replyToId);
  return {
    id: x.id, chatId: x.chatId, senderId: x.senderId, sender: u ? S.userBrief(u) : { id: x.senderId, firstName: '' },
    type: x.type, text: x.deletedAt ? '' : x.text, clientId: x.clientId, createdAt: x.createdAt, editedAt: x.editedAt,
    deletedAt: x.deletedAt, attachments: x.deletedAt ? [] : x.attachments, reactions: x.reactions,
    forwardedFrom: x.forwardedFrom, replyToId: x.replyToId,
    replyTo: reply ? { id: reply.id, text: reply.deletedAt ? '' : reply.text, deletedAt: reply.deletedAt,
      sender: { id: reply.senderId, firstName: (S.user(reply.senderId) || {}).firstName || '' } } : null,
    call: x.call || null, pinnedAt: activePin(x) ? x.pinnedAt : null, pinnedUntil: activePin(x) ? x.pinnedUntil : null,
    pinnedById: activePin(x) ? x.pinnedById : null,
  };
}

/** Sent/delivered/read for my own message, seen by the other members. */
function statusOf(c, x) {
  const others = memberIds(c).filter((id) => id !== x.senderId);
  if (!others.length) return 'read';
  if (others.some((id) => x.readBy[id])) return 'read';
  if (others.some((id) => x.deliveredTo[id])) return 'delivered';
  return 'sent';
}

function chatView(c, me) {
  const m = c.members.get(me);
  const peerId = peerOf(c, me);
  const peer = peerId && S.user(peerId);
  const msgs = visible(c, m).filter((x) => !x.deletedAt);
  const last = msgs[msgs.length - 1];
  const unread = msgs.filter((x) => x.senderId !== me && (!m.readAt || x.createdAt > m.readAt)).length;
  const lastSender = last && S.user(last.senderId);
  const lastKind = last ? (last.type === 'call' ? 'call' : (last.attachments[0] || {}).kind || 'text') : null;
  return {
    id: c.id, type: c.type, title: peer ? (c.self ? 'Избранное' : S.fullName(peer)) : c.title || '',
    avatarUrl: peer && !c.self ? peer.avatarUrl : c.avatarUrl, peerId, peerName: peer ? S.fullName(peer) : null,
    familyId: c.familyId, systemKey: c.systemKey, isDirect: c.type === 'direct', isPrivate: c.type === 'private',
    isSystem: !!c.systemKey, isSystemAccount: peerId === SYSTEM_ID, readOnly: false,
    muted: m.muted, pinned: m.pinned, archived: m.archived, markedUnread: m.markedUnread, unread,
    hasUnread: unread > 0 || m.markedUnread, peerBlocked: !!peerId && peerId !== me && S.isBlocked(me, peerId),
    peerHasStatus: !!peerId && db.statuses.some((s) => s.authorId === peerId && !s.deletedAt),
    membersCount: c.members.size, clearedAt: m.clearedAt, createdAt: c.createdAt, role: m.role,
    otherPhone: peer && peer.id !== me && S.privacy(peer).showPhone !== false ? peer.phone : null,
    lastAt: last ? last.createdAt : c.createdAt, lastText: last ? last.text : null, lastKind,
    lastSenderId: last ? last.senderId : null, lastSenderName: lastSender ? S.fullName(lastSender) : null,
    lastStatus: last && last.senderId === me ? statusOf(c, last) : null,
    lastCallMissed: !!(last && last.call && last.call.status === 'missed'),
    lastCallVideo: !!(last && last.call && last.call.video),
    lastDurationMs: last ? ((last.attachments[0] || {}).durationMs || (last.call ? last.call.durationSec * 1000 : null)) : null,
    lastListened: !!(last && last.attachments.some((a) => (a.listenedBy || []).some((id) => id !== last.senderId))),
  };
}

const ATT_KEYS = ['kind', 'url', 'name', 'size', 'mime', 'durationMs', 'waveform', 'width', 'height', 'thumbUrl',
  'contactName', 'contactPhones'];
function cleanAttachments(list) {
  if (!Array.isArray(list)) return [];
  return list.filter((a) => a && typeof a === 'object').map((a) => {
    const o = { listenedBy: [] };
    for (const k of ATT_KEYS) if (a[k] !== undefined) o[k] = a[k];
    if (!o.kind) o.kind = /^image\//.test(o.mime) ? 'image' : /^video\//.test(o.mime) ? 'video' : /^audio\//.test(o.mime) ? 'audio' : 'file';
    return o;
  });
}

function touchMembers(c) {
  for (const m of c.members.values()) m.hidden = false;
}

/** Stores a message in c and tells every member; used by sends, calls and games. */
function postMessage(c, senderId, fields) {
  const x = {
    id: S.newId(), chatId: c.id, senderId, type: fields.type || 'text', text: str(fields.text),
    clientId: opt(fields.clientId), createdAt: S.now(), editedAt: null, deletedAt: null,
    attachments: cleanAttachments(fields.attachments), reactions: {}, forwardedFrom: opt(fields.forwardedFrom),
    replyToId: opt(fields.replyToId), call: fields.call || null, pinnedAt: null, pinnedUntil: null, pinnedById: null,
    deliveredTo: {}, readBy: {},
  };
  if (x.type === 'text' && x.attachments.length) x.type = 'media';
  db.messages.get(c.id).push(x);
  touchMembers(c);
  const sm = c.members.get(senderId);
  if (sm) sm.readAt = x.createdAt;
  for (const id of memberIds(c)) {
    if (id === senderId) continue;
    const r = crypto.randomBytes(16).toString('base64url');
    receipts.set(r, { chatId: c.id, messageId: x.id, userId: id });
  }
  S.emitTo(memberIds(c), 'message:new', messageView(x));
  return x;
}

function markDelivered(c, userId, upTo) {
  const t = S.now();
  let changed = false;
  for (const x of db.messages.get(c.id)) {
    if (x.senderId === userId || x.deliveredTo[userId] || (upTo && x.createdAt > upTo)) continue;
    x.deliveredTo[userId] = t;
    changed = true;
  }
  if (changed) S.emitTo(memberIds(c).filter((id) => id !== userId), 'chat:updated', { chatId: c.id });
}

function pinsOf(c) {
  return db.messages.get(c.id).filter(activePin).sort((a, b) => (a.pinnedAt < b.pinnedAt ? 1 : -1)).map((x) => ({
    ...messageView(x), pinnedByName: S.fullName(S.user(x.pinnedById)),
  }));
}

function categories(x) {
  const out = new Set();
  for (const a of x.attachments) {
    if (a.kind === 'image') out.add(a.mime === 'image/gif' ? 'gif' : 'photo');
    else if (a.kind === 'video') out.add('video');
    else if (a.kind === 'audio' || a.kind === 'voice') out.add('audio');
    else if (a.kind === 'file') out.add('document');
  }
  if (/https?:\/\//i.test(x.text)) out.add('link');
  return [...out];
}
function searchHits(me, q, chatId, category) {
  const hits = [];
  for (const c of db.chats.values()) {
    const m = c.members.get(me);
    if (!m || m.hidden || (chatId && c.id !== chatId)) continue;
    const v = chatView(c, me);
    for (const x of visible(c, m)) {
      if (x.deletedAt) continue;
      if (q && !x.text.toLowerCase().includes(q.toLowerCase())) continue;
      const cats = categories(x);
      if (category && !cats.includes(category)) continue;
      if (!q && !category) continue;
      const su = S.user(x.senderId);
      hits.push({
        id: x.id, chatId: c.id, chatType: c.type === 'direct' ? 'direct' : 'group', chatTitle: v.title,
        chatAvatarUrl: v.avatarUrl, peerId: v.peerId, systemKey: c.systemKey, senderName: S.fullName(su),
        senderAvatarUrl: su && su.avatarUrl, senderId: x.senderId, text: x.text, createdAt: x.createdAt, categories: cats,
      });
    }
  }
  return hits.sort((a, b) => (a.createdAt < b.createdAt ? 1 : a.createdAt > b.createdAt ? -1 : a.id < b.id ? 1 : -1));
}

function bool(b, key, current) {
  for (const k of [key, 'value', 'enabled']) if (typeof b[k] === 'boolean') return b[k];
  return !current;
}
function memberFlag(key) {
  return (req) => {
    const { c, m } = access(req);
    m[key] = bool(req.body || {}, key, m[key]);
    S.emitTo([req.user.id], 'chat:updated', { chatId: c.id });
    return { ok: true, chatId: c.id, [key]: m[key] };
  };
}

/** The shared proposal chats of each section (and the admins' chat), owned by the system account. */
function ensureSystemChats(user) {
  if (!db.users.has(SYSTEM_ID)) {
    db.users.set(SYSTEM_ID, { id: SYSTEM_ID, system: true, login: '', phone: '', firstName: 'Система', lastName: '',
      passwordHash: S.hashPassword(crypto.randomBytes(16).toString('hex')), isActive: true, settings: {} });
  }
  for (const [key, title] of Object.entries(SYSTEM_CHATS)) {
    if (key === 'admins' && !user.isAdmin) continue;
    const c = [...db.chats.values()].find((x) => x.systemKey === key) || newChat('group', { title, systemKey: key }, [], SYSTEM_ID);
    addMember(c, user.id);
  }
}

function register(api) {
  api.get('/chats', (req) => ensureSystemChats(req.user) || [...db.chats.values()]
    .filter((c) => c.members.has(req.user.id) && !c.members.get(req.user.id).hidden && c.type !== 'channel')
    .map((c) => chatView(c, req.user.id))
    .sort((a, b) => (a.lastAt < b.lastAt ? 1 : -1)));

  api.post('/chats/self', (req) => {
    const me = req.user.id;
    let c = [...db.chats.values()].find((x) => x.self && x.members.has(me));
    if (!c) c = newChat('direct', { self: true }, [], me);
    c.members.get(me).hidden = false;
    return chatView(c, me);
  });
  api.post('/chats/direct', (req) => {
    const me = req.user.id;
    const peer = S.mustUser(str(req.body.userId || req.body.peerId || req.body.id));
    if (peer.id === me) fail(400, 'Нельзя создать чат с собой');
    let c = [...db.chats.values()].find((x) => x.type === 'direct' && !x.self && x.members.has(me) && x.members.has(peer.id));
    if (!c) {
      c = newChat('direct', {}, [peer.id], me);
      c.members.get(peer.id).role = 'member';
      c.members.get(me).role = 'member';
    }
    c.members.get(me).hidden = false;
    return chatView(c, me);
  });
  const createGroup = (type) => (req) => {
    const b = req.body || {};
    const title = str(b.title || b.name);
    if (!title) fail(400, 'Укажите название');
    const ids = (Array.isArray(b.memberIds) ? b.memberIds : b.userIds || []).map(String);
    for (const id of ids) S.mustUser(id);
    const c = newChat(type, { title }, ids, req.user.id);
    S.emitTo(memberIds(c), 'chat:updated', { chatId: c.id });
    return chatView(c, req.user.id);
  };
  api.post('/chats/group', createGroup('group'));
  api.post('/chats/private', createGroup('private'));
  api.post('/chats/subgroup', (req) => {
    const fam = db.families.get(str(req.body.familyId));
    if (!fam) fail(404, 'Семья не найдена');
    const approved = [...db.memberships.values()].filter((x) => x.familyId === fam.id && x.status === 'approved').map((x) => x.userId);
    if (!approved.includes(req.user.id)) fail(403, 'Нет доступа к семье');
    const title = str(req.body.title);
    if (!title) fail(400, 'Укажите название');
    const c = newChat('group', { title, familyId: fam.id }, approved, req.user.id);
    S.emitTo(memberIds(c), 'chat:updated', { chatId: c.id });
    return chatView(c, req.user.id);
  });

  api.get('/chats/:chatId/messages', (req) => {
    const { c, m } = access(req);
    let list = visible(c, m).filter((x) => !x.deletedAt);
    const before = opt(req.query.before), after = opt(req.query.after);
    if (before) list = list.filter((x) => x.createdAt < before);
    if (after) list = list.filter((x) => x.createdAt > after);
    list = after ? list.slice(0, PAGE) : list.slice(-PAGE);
    return list.map(messageView);
  });
  api.get('/chats/:chatId/messages/:id', (req) => {
    const { c, m } = access(req);
    const x = findMessage(c, req.params.id);
    if (m.clearedAt && x.createdAt <= m.clearedAt) fail(404, 'Сообщение не найдено');
    return messageView(x);
  });
  api.post('/chats/:chatId/messages', (req) => {
    const { c } = access(req);
    const b = req.body || {};
    const me = req.user.id;
    const peerId = peerOf(c, me);
    if (peerId && peerId !== me && (S.isBlocked(me, peerId) || S.isBlocked(peerId, me))) fail(403, 'Пользователь заблокирован');
    const clientId = opt(b.clientId);
    const dup = clientId && db.messages.get(c.id).find((x) => x.senderId === me && x.clientId === clientId);
    if (dup) return messageView(dup);
    if (str(b.text).length > MAX_TEXT) fail(413, 'Сообщение слишком длинное');
    if (!str(b.text) && !cleanAttachments(b.attachments).length) fail(400, 'Пустое сообщение');
    if (b.replyToId) findMessage(c, str(b.replyToId));
    return messageView(postMessage(c, me, { ...b, type: 'text' }));
  });
  api.patch('/chats/:chatId/messages/:id', (req) => {
    const { c } = access(req);
    const x = findMessage(c, req.params.id);
    if (x.senderId !== req.user.id) fail(403, 'Можно менять только свои сообщения');
    if (x.deletedAt) fail(404, 'Сообщение удалено');
    const text = str(req.body.text);
    if (!text && !x.attachments.length) fail(400, 'Пустое сообщение');
    if (text.length > MAX_TEXT) fail(413, 'Сообщение слишком длинное');
    x.text = text;
    x.editedAt = S.now();
    S.emitTo(memberIds(c), 'message:edited', messageView(x));
    return messageView(x);
  });
  api.delete('/chats/:chatId/messages/:id', (req) => {
    const { c, m } = access(req);
    const x = findMessage(c, req.params.id);
    if (x.senderId !== req.user.id && !['owner', 'admin'].includes(m.role)) fail(403, 'Нет прав на удаление');
    if (!x.deletedAt) {
      const wasPinned = activePin(x);
      x.deletedAt = S.now();
      S.emitTo(memberIds(c), 'message:deleted', { chatId: c.id, id: x.id });
      if (wasPinned) S.emitTo(memberIds(c), 'message:unpinned', { chatId: c.id, pins: pinsOf(c) });
    }
    return { ok: true };
  });

  api.post('/chats/:chatId/read', (req) => {
    const { c, m } = access(req);
    const t = S.now();
    m.readAt = t;
    m.markedUnread = false;
    for (const x of db.messages.get(c.id)) {
      if (x.senderId === req.user.id) continue;
      if (!x.deliveredTo[req.user.id]) x.deliveredTo[req.user.id] = t;
      if (!x.readBy[req.user.id]) x.readBy[req.user.id] = t;
    }
    S.emitTo(memberIds(c), 'chat:read', { chatId: c.id, userId: req.user.id, readAt: t });
    return { ok: true };
  });
  api.post('/chats/:chatId/unread', (req) => {
    const { c, m } = access(req);
    const b = req.body || {};
    m.markedUnread = typeof b.unread === 'boolean' ? b.unread : typeof b.markedUnread === 'boolean' ? b.markedUnread : true;
    S.emitTo([req.user.id], 'chat:updated', { chatId: c.id });
    return { ok: true, chatId: c.id, markedUnread: m.markedUnread };
  });
  api.get('/chats/:chatId/read-state', (req) => {
    const { c } = access(req);
    const others = memberIds(c).filter((id) => id !== req.user.id).map((id) => c.members.get(id));
    const mine = db.messages.get(c.id).filter((x) => x.senderId === req.user.id && !x.deletedAt);
    const stamp = (map) => {
      // The newest of my messages that every other member has (read|delivered), as that member's time.
      for (let i = mine.length - 1; i >= 0; i--) {
        const x = mine[i];
        if (others.length && others.every((o) => x[map][o.userId])) return x.createdAt;
      }
      return null;
    };
    const peer = others.length === 1 ? others[0].userId : null;
    const lastOf = (map) => {
      for (let i = mine.length - 1; i >= 0; i--) if (peer && mine[i][map][peer]) return mine[i].createdAt;
      return null;
    };
    return { readAllAt: stamp('readBy'), deliveredAllAt: stamp('deliveredTo'), peerReadAt: lastOf('readBy'),
      peerDeliveredAt: lastOf('deliveredTo') };
  });
  api.post('/chats/:chatId/delivered', (req) => {
    const { c } = access(req);
    const id = opt(req.body && req.body.messageId);
    const x = id && findMessage(c, id);
    markDelivered(c, req.user.id, x ? x.createdAt : null);
    return { ok: true, chatId: c.id };
  });
  api.post('/chats/delivered-receipt', (req) => {
    const r = receipts.get(str(req.body.receipt));
    if (!r || r.userId !== req.user.id) fail(404, 'Квитанция не найдена');
    const c = db.chats.get(r.chatId);
    markDelivered(c, r.userId, findMessage(c, r.messageId).createdAt);
    return { ok: true, chatId: c.id, messageId: r.messageId };
  });
  api.post('/chats/:chatId/messages/:id/listened', (req) => {
    const { c } = access(req);
    const x = findMessage(c, req.params.id);
    for (const a of x.attachments) {
      if (x.senderId !== req.user.id && !a.listenedBy.includes(req.user.id)) a.listenedBy.push(req.user.id);
    }
    S.emitTo(memberIds(c), 'message:listened', { chatId: c.id, id: x.id, attachments: x.attachments });
    return { ok: true, id: x.id, attachments: x.attachments };
  });
  api.post('/chats/:chatId/messages/:id/react', (req) => {
    const { c } = access(req);
    const x = findMessage(c, req.params.id);
    const emoji = str(req.body.emoji);
    if (!emoji || emoji.length > 16) fail(400, 'Неверная реакция');
    const me = req.user.id;
    const had = (x.reactions[emoji] || []).includes(me);
    for (const k of Object.keys(x.reactions)) {
      x.reactions[k] = x.reactions[k].filter((id) => id !== me);
      if (!x.reactions[k].length) delete x.reactions[k];
    }
    if (!had) (x.reactions[emoji] = x.reactions[emoji] || []).push(me);
    S.emitTo(memberIds(c), 'message:reaction', { chatId: c.id, id: x.id, reactions: x.reactions });
    return { reactions: x.reactions };
  });
  api.get('/chats/:chatId/messages/:id/info', (req) => {
    const { c } = access(req);
    const x = findMessage(c, req.params.id);
    return {
      direct: c.type === 'direct',
      members: memberIds(c).filter((id) => id !== x.senderId).map((id) => {
        const u = S.user(id);
        return { userId: id, name: S.fullName(u), avatarUrl: u && u.avatarUrl, deliveredAt: x.deliveredTo[id] || null,
          readAt: x.readBy[id] || null };
      }),
    };
  });

  api.get('/chats/:chatId/pins', (req) => pinsOf(access(req).c));
  api.post('/chats/:chatId/messages/:id/pin', (req) => {
    const { c } = access(req);
    const x = findMessage(c, req.params.id);
    if (x.deletedAt) fail(404, 'Сообщение удалено');
    const hours = Number(req.body.hours);
    if (![24, 168, 720].includes(hours)) fail(400, 'hours must be 24, 168 or 720');
    x.pinnedAt = S.now();
    x.pinnedUntil = new Date(Date.now() + hours * 3600000).toISOString();
    x.pinnedById = req.user.id;
    const pins = pinsOf(c);
    S.emitTo(memberIds(c), 'message:pinned', { chatId: c.id, pins });
    return { pins };
  });
  api.delete('/chats/:chatId/messages/:id/pin', (req) => {
    const { c } = access(req);
    const x = findMessage(c, req.params.id);
    x.pinnedAt = x.pinnedUntil = x.pinnedById = null;
    const pins = pinsOf(c);
    S.emitTo(memberIds(c), 'message:unpinned', { chatId: c.id, pins });
    return { pins };
  });

  api.post('/chats/:chatId/pin', memberFlag('pinned'));
  api.post('/chats/:chatId/mute', memberFlag('muted'));
  api.post('/chats/:chatId/archive', memberFlag('archived'));
  api.post('/chats/:chatId/clear', (req) => {
    const { c, m } = access(req);
    m.clearedAt = S.now();
    S.emitTo([req.user.id], 'chat:member-updated', { chatId: c.id, clearedAt: m.clearedAt });
    return { ok: true, chatId: c.id, clearedAt: m.clearedAt };
  });
  api.post('/chats/:chatId/hide', (req) => {
    const { c, m } = access(req);
    m.hidden = true;
    m.clearedAt = S.now();
    S.emitTo([req.user.id], 'chat:member-updated', { chatId: c.id, clearedAt: m.clearedAt });
    return { ok: true, chatId: c.id };
  });
  api.post('/chats/:chatId/members', (req) => {
    const { c, m } = access(req);
    if (!['group', 'private', 'family'].includes(c.type)) fail(400, 'ordinary_group_required');
    if (c.type === 'private' && !['owner', 'admin'].includes(m.role)) fail(403, 'Недостаточно прав');
    const ids = (req.body.memberIds || []).map(String);
    ids.forEach(S.mustUser);
    const added = ids.filter((id) => addMember(c, id));
    S.emitTo(memberIds(c), 'chat:updated', { chatId: c.id });
    return { ok: true, chatId: c.id, added, membersCount: c.members.size };
  });
  api.post('/chats/:chatId/leave', (req) => {
    const c = db.chats.get(req.params.chatId);
    if (!c || !c.members.has(req.user.id)) fail(403, 'group_membership_required');
    if (!['group', 'private'].includes(c.type)) fail(400, 'ordinary_group_required');
    const mine = c.members.get(req.user.id);
    c.members.delete(req.user.id);
    if (mine.role === 'owner' && c.members.size) {
      const rest = [...c.members.values()];
      (rest.find((x) => x.role === 'admin') || rest[0]).role = 'owner';
    }
    S.emitTo([...memberIds(c), req.user.id], 'chat:updated', { chatId: c.id });
    return { ok: true, left: true, chatId: c.id };
  });
  api.get('/chats/:chatId/members', (req) => {
    const { c, m } = access(req);
    return {
      myRole: m.role,
      members: [...c.members.values()].map((x) => ({ ...S.userBrief(S.user(x.userId)), role: x.role, canAccess: true })),
    };
  });
  api.post('/chats/:chatId/avatar', media.upload, (req) => {
    const { c } = access(req);
    if (c.type === 'direct') fail(400, 'ordinary_group_required');
    c.avatarUrl = media.saveUpload(req, 'chats').url;
    S.emitTo(memberIds(c), 'chat:updated', { chatId: c.id });
    return chatView(c, req.user.id);
  });
  api.get('/chats/common/:userId', (req) => [...db.chats.values()]
    .filter((c) => c.type !== 'direct' && c.members.has(req.user.id) && c.members.has(req.params.userId))
    .map((c) => ({ id: c.id, type: c.type, title: c.title, avatarUrl: c.avatarUrl, familyId: c.familyId, membersCount: c.members.size })));

  api.get('/chats/search', (req) => {
    const limit = Math.min(Number(req.query.limit) || 30, 100);
    const before = opt(req.query.before);
    const all = searchHits(req.user.id, str(req.query.q), opt(req.query.chatId), null)
      .filter((h) => !before || h.createdAt < before);
    const items = all.slice(0, limit).map(({ categories: _c, ...h }) => h);
    return { items, nextBefore: all.length > limit ? items[items.length - 1].createdAt : null };
  });
  api.get('/chats/search-global', (req) => {
    const limit = Math.min(Number(req.query.limit) || 30, 100);
    const query = str(req.query.q);
    const category = opt(req.query.category);
    const offset = Number(Buffer.from(str(req.query.cursor), 'base64url').toString() || 0) || 0;
    const all = searchHits(req.user.id, query, null, category);
    const items = all.slice(offset, offset + limit);
    const next = offset + limit < all.length ? Buffer.from(String(offset + limit)).toString('base64url') : null;
    return { scope: 'chat-messages', query, category, items, nextCursor: next };
  });

  api.post('/users/:userId/block', (req) => setBlock(req, true));
  api.delete('/users/:userId/block', (req) => setBlock(req, false));
  api.get('/users/me/blocks', (req) => [...db.blocks]
    .filter((k) => k.startsWith(req.user.id + '>')).map((k) => S.user(k.split('>')[1])).filter(Boolean)
    .map((u) => ({ userId: u.id, id: u.id, name: S.fullName(u), avatarUrl: u.avatarUrl })));
  api.get('/users/:id/presence', (req) => {
    const u = S.mustUser(req.params.id);
    const p = realtime.presenceOf(u.id, req.user.id);
    return { ...p, gender: u.gender || 'unspecified', blockedByMe: S.isBlocked(req.user.id, u.id) };
  });
}

function setBlock(req, on) {
  const target = S.mustUser(req.params.userId);
  if (target.id === req.user.id) fail(400, 'Нельзя заблокировать себя');
  const key = `${req.user.id}>${target.id}`;
  if (on) db.blocks.add(key); else db.blocks.delete(key);
  S.emitTo([req.user.id], 'user:block-updated', { userId: target.id });
  S.emitTo([target.id], 'user:block-updated', { userId: req.user.id });
  return { ok: true, userId: target.id, blocked: on };
}

module.exports = { register, newChat, addMember, postMessage, chatView, messageView, access, memberIds };
