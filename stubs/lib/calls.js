// Stand-in for the app's backend, for tests and local runs (not the real server).
// Call rooms (room id == chat id) and `call:*` signalling relayed between members over Socket.IO, call records in
// the chat, call history, missed calls and ICE servers. Media never passes through here.
'use strict';
const S = require('./store');
const chats = require('./chats');
const realtime = require('./realtime');
const { db, str } = S;

const RING_MS = 45000;
const GRACE_MS = 10000;
const rooms = new Map(); // chatId -> room
const missedSeenAt = new Map(); // userId -> ISO

const card = (id) => { const u = S.user(id) || {}; return { userId: id, name: S.fullName(u), avatarUrl: u.avatarUrl || null }; };
const inCall = (userId) => [...rooms.values()].find((r) => r.peers.has(userId));

function ring(r, ids, socket) {
  const caller = S.user(r.callerId) || {};
  const invited = [];
  for (const id of ids) {
    if (id === r.callerId || r.peers.has(id) || S.isBlocked(id, socket.data.userId)) continue;
    const busy = inCall(id);
    if (busy && busy !== r) { socket.emit('call:busy', { room: r.chatId, callId: r.callId, userId: id }); continue; }
    r.revision += 1;
    r.invited.set(id, { revision: r.revision, at: Date.now() });
    r.everyone.add(id);
    S.emitTo([id], 'call:ongoing', { chatId: r.chatId, room: r.chatId, by: r.callerId, name: S.fullName(caller), video: r.video,
      callId: r.callId, waiting: !!inCall(id), callerAvatarUrl: caller.avatarUrl || null });
    invited.push({ ...card(id), remainingMs: RING_MS, inviteRevision: r.revision });
  }
  if (invited.length) S.emitTo([...r.peers.keys()], 'call:invited', { room: r.chatId, callId: r.callId, peers: invited });
  clearTimeout(r.ringTimer);
  r.ringTimer = setTimeout(() => expireInvites(r), RING_MS + 100);
}
function expireInvites(r) {
  const now = Date.now();
  for (const [id, inv] of r.invited) {
    if (now - inv.at < RING_MS) continue;
    r.invited.delete(id);
    S.emitTo([id], 'call:cancelled', { room: r.chatId, roomId: r.chatId, chatId: r.chatId, callId: r.callId });
  }
  if (r.invited.size) r.ringTimer = setTimeout(() => expireInvites(r), 1000);
  else if (r.peers.size <= 1 && !r.answeredAt) end(r);
}

function end(r) {
  if (!rooms.has(r.chatId) || rooms.get(r.chatId) !== r) return;
  rooms.delete(r.chatId);
  clearTimeout(r.ringTimer);
  S.emitTo([...r.invited.keys(), ...r.peers.keys()], 'call:cancelled', { room: r.chatId, roomId: r.chatId, chatId: r.chatId, callId: r.callId });
  const durationSec = r.answeredAt ? Math.round((Date.now() - r.answeredAt) / 1000) : 0;
  const status = r.answeredAt ? 'completed' : r.declined.size ? 'declined' : 'missed';
  const rec = { id: r.callId, chatId: r.chatId, callerId: r.callerId, video: r.video, status, durationSec,
    createdAt: r.startedAt, joined: r.joined, declined: r.declined, everyone: r.everyone };
  db.calls.push(rec);
  const c = db.chats.get(r.chatId);
  if (c) chats.postMessage(c, r.callerId, { type: 'call', text: '', call: { id: r.callId, status, video: r.video, durationSec } });
}

/** The call as one user sees it in the history. */
function historyItem(rec, me) {
  const c = db.chats.get(rec.chatId);
  const v = c && c.members.has(me) ? chats.chatView(c, me) : {};
  const outgoing = rec.callerId === me;
  // A callee who never joined, whether they declined or let it ring, missed the call (the app knows only "missed").
  const status = outgoing ? rec.status : rec.joined.has(me) ? 'completed' : 'missed';
  const caller = S.user(rec.callerId) || {};
  return { id: rec.id, chatId: rec.chatId, chatType: c ? c.type : 'direct', chatTitle: v.title || '', chatAvatarUrl: v.avatarUrl || null,
    peerId: v.peerId || null, systemKey: c ? c.systemKey : null, direction: outgoing ? 'outgoing' : 'incoming',
    callerName: S.fullName(caller), callerId: rec.callerId, callerAvatarUrl: caller.avatarUrl || null, status,
    durationSec: rec.durationSec, video: rec.video, createdAt: rec.createdAt };
}
function missedUnseen(me) {
  const since = missedSeenAt.get(me) || '';
  return db.calls.filter((rec) => rec.everyone.has(me) && rec.callerId !== me && rec.createdAt > since &&
    historyItem(rec, me).status === 'missed').length;
}

function join(socket, user, d, selected) {
  const c = db.chats.get(str(d && d.room));
  if (!c || !c.members.has(user.id)) return socket.emit('call:invite-failed', { room: d && d.room, reason: 'Нет доступа к чату' });
  let r = rooms.get(c.id);
  if (!r) {
    r = { chatId: c.id, callId: S.newId(), callerId: user.id, video: !!d.video, startedAt: S.now(), answeredAt: null,
      peers: new Map(), invited: new Map(), declined: new Set(), joined: new Set([user.id]), everyone: new Set([user.id]),
      revision: 0, ringTimer: null };
    rooms.set(c.id, r);
  }
  const fresh = !r.peers.has(user.id);
  const peer = r.peers.get(user.id);
  if (peer) clearTimeout(peer.graceTimer);
  r.peers.set(user.id, { socketId: socket.id, name: str(d.name) || S.fullName(user), graceTimer: null });
  socket.data.rooms = (socket.data.rooms || new Set()).add(c.id);
  if (r.invited.delete(user.id) || (user.id !== r.callerId && fresh)) {
    r.joined.add(user.id);
    r.everyone.add(user.id);
    if (!r.answeredAt) r.answeredAt = Date.now();
  }
  const others = [...r.peers.keys()].filter((id) => id !== user.id);
  socket.emit('call:peers', { room: c.id, callId: r.callId, conferenceCallId: r.callId, callerId: r.callerId, video: r.video,
    peers: others.map((id) => ({ ...card(id), name: r.peers.get(id).name })),
    invited: [...r.invited.entries()].map(([id, inv]) => ({ ...card(id), remainingMs: Math.max(0, RING_MS - (Date.now() - inv.at)), inviteRevision: inv.revision })) });
  if (fresh) S.emitTo(others, 'call:peer-joined', { room: c.id, callId: r.callId, ...card(user.id), name: r.peers.get(user.id).name });
  if (fresh && user.id === r.callerId && r.peers.size === 1 && !r.answeredAt) {
    const wanted = Array.isArray(d.inviteUserIds) ? d.inviteUserIds.map(String) : [];
    const targets = selected || wanted.length ? wanted.filter((id) => c.members.has(id)) : chats.memberIds(c);
    ring(r, targets, socket);
  }
}

function leave(userId, room) {
  const r = rooms.get(room);
  if (!r || !r.peers.has(userId)) return;
  r.peers.delete(userId);
  S.emitTo([...r.peers.keys()], 'call:peer-left', { room, userId });
  if (r.peers.size === 0 || (r.peers.size === 1 && !r.invited.size && r.answeredAt)) end(r);
  else if (userId === r.callerId && !r.answeredAt) end(r);
}

realtime.onConnection((socket, user) => {
  socket.on('call:join', (d) => join(socket, user, d || {}, false));
  socket.on('call:join-selected', (d) => join(socket, user, d || {}, true));
  socket.on('call:accepted', (d) => {
    const r = rooms.get(str(d && d.room));
    // The other devices of the same account stop ringing.
    if (r) socket.to('u:' + user.id).emit('call:cancelled', { room: r.chatId, roomId: r.chatId, chatId: r.chatId, callId: r.callId });
  });
  socket.on('call:decline', (d) => {
    const r = rooms.get(str(d && d.room));
    if (!r || (d.callId && d.callId !== r.callId)) return;
    const inv = r.invited.get(user.id);
    r.invited.delete(user.id);
    r.declined.add(user.id);
    S.emitTo([...r.peers.keys()], 'call:declined', { room: r.chatId, userId: user.id, by: user.id, callId: r.callId,
      inviteRevision: inv ? inv.revision : undefined });
    socket.to('u:' + user.id).emit('call:cancelled', { room: r.chatId, roomId: r.chatId, chatId: r.chatId, callId: r.callId });
    if (!r.invited.size && r.peers.size <= 1 && !r.answeredAt) end(r);
  });
  socket.on('call:leave', (d) => leave(user.id, str(d && d.room)));
  socket.on('call:signal', (d) => {
    const r = rooms.get(str(d && d.room));
    if (!r || !r.peers.has(user.id)) return;
    const to = r.peers.get(str(d.to));
    const payload = { room: r.chatId, from: user.id, data: d.data };
    if (to) S.rt.io.to(to.socketId).emit('call:signal', payload);
  });
  socket.on('call:moderate', (d) => {
    const r = rooms.get(str(d && d.room));
    const result = (ok, reason) => socket.emit('call:moderation-result', { room: d && d.room, callId: d && d.callId, ok, reason });
    if (!r || d.callId !== r.callId) return result(false, 'not_present');
    const c = db.chats.get(r.chatId);
    const target = str(d.userId);
    if (c.type === 'direct' || r.peers.size < 3) return result(false, 'not_conference');
    if (!r.peers.has(target)) return result(false, 'not_present');
    const role = (c.members.get(user.id) || {}).role;
    if (target === user.id || target === r.callerId || (user.id !== r.callerId && !['owner', 'admin'].includes(role))) {
      return result(false, 'protected_target');
    }
    if (d.action === 'mute') S.emitTo([...r.peers.keys()], 'call:microphone-muted', { room: r.chatId, callId: r.callId, userId: target });
    else if (d.action === 'kick' || d.action === 'remove') {
      S.emitTo([target], 'call:cancelled', { room: r.chatId, roomId: r.chatId, chatId: r.chatId, callId: r.callId });
      leave(target, r.chatId);
    } else return result(false, 'unsupported_target');
    return result(true, null);
  });
  socket.on('call:invite-users', (d) => {
    const r = rooms.get(str(d && d.room));
    if (!r || !r.peers.has(user.id)) return socket.emit('call:invite-failed', { room: d && d.room, reason: 'Звонок уже завершён' });
    const c = db.chats.get(r.chatId);
    const ids = (Array.isArray(d.userIds) ? d.userIds : []).map(String);
    const strangers = ids.filter((id) => !c.members.has(id));
    if (strangers.length) socket.emit('call:invite-failed', { room: r.chatId, reason: 'Пригласить можно только участников чата' });
    ring(r, ids.filter((id) => c.members.has(id)), socket);
  });
  socket.on('disconnect', () => {
    for (const room of socket.data.rooms || []) {
      const r = rooms.get(room);
      const p = r && r.peers.get(user.id);
      if (p && p.socketId === socket.id) p.graceTimer = setTimeout(() => leave(user.id, room), GRACE_MS);
    }
  });
});

function register(api) {
  api.get('/calls/history', (req) => {
    const me = req.user.id;
    const limit = Math.max(1, Math.min(Number(req.query.limit) || 30, 100));
    const before = str(req.query.before);
    const all = db.calls.filter((rec) => rec.everyone.has(me) && (!before || rec.createdAt < before))
      .sort((a, b) => (a.createdAt < b.createdAt ? 1 : -1));
    const items = all.slice(0, limit).map((rec) => historyItem(rec, me));
    const unseen = missedUnseen(me);
    missedSeenAt.set(me, S.now());
    return { items, nextBefore: all.length > limit ? items[items.length - 1].createdAt : null, missedUnseen: unseen };
  });
  api.get('/calls/missed', (req) => ({ missedUnseen: missedUnseen(req.user.id) }));
  api.get('/calls/ice', () => ({
    iceServers: [
      { urls: [process.env.STUB_STUN_URL || 'stun:127.0.0.1:3478'] },
      { urls: [process.env.STUB_TURN_URL || 'turn:127.0.0.1:3478'], username: 'stub', credential: 'stub' },
    ],
  }));
}

module.exports = { register };
