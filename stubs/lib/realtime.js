// Stand-in for the app's backend, for tests and local runs (not the real server).
// Socket.IO v4 server: handshake auth {token, client}, `ready`/`unauthorized`, presence and typing.
'use strict';
const { Server } = require('socket.io');
const S = require('./store');
const auth = require('./auth');
const { db } = S;

/** Everyone who shares a chat with the user: the people who care about their presence. */
function contactsOf(userId) {
  const out = new Set();
  for (const c of db.chats.values()) {
    if (!c.members.has(userId) || c.type === 'channel') continue;
    for (const id of c.members.keys()) if (id !== userId) out.add(id);
  }
  return out;
}

function presenceOf(userId, viewerId) {
  const p = db.presence.get(userId);
  const u = S.user(userId);
  const hidden = !!(u && S.privacy(u).hideLastSeen) || (viewerId && S.isBlocked(userId, viewerId));
  const online = !!p && [...p.sockets.values()].some(Boolean);
  return {
    userId, online: hidden ? false : online, lastSeenAt: hidden ? null : (online ? S.now() : (p && p.lastSeenAt) || null),
    hidden: !!hidden,
  };
}

function broadcastPresence(userId) {
  for (const id of contactsOf(userId)) S.emitTo([id], 'presence:update', presenceOf(userId, id));
}

function setActive(socket, active) {
  const id = socket.data.userId;
  const p = db.presence.get(id) || { sockets: new Map(), lastSeenAt: null };
  db.presence.set(id, p);
  const was = [...p.sockets.values()].some(Boolean);
  if (active === null) p.sockets.delete(socket.id); else p.sockets.set(socket.id, active);
  const is = [...p.sockets.values()].some(Boolean);
  if (was && !is) p.lastSeenAt = S.now();
  if (was !== is) broadcastPresence(id);
}

const handlers = [];
/** Other modules add socket event handlers here: fn(socket, user). */
const onConnection = (fn) => handlers.push(fn);

function attach(server) {
  const io = new Server(server, { cors: { origin: true }, transports: ['polling', 'websocket'] });
  S.rt.io = io;
  io.on('connection', (socket) => {
    const a = socket.handshake.auth || {};
    let who;
    try {
      who = auth.verifyAccess(a.token || socket.handshake.query.token);
    } catch (e) {
      socket.emit('unauthorized', { statusCode: e.status || 401, message: e.message });
      setTimeout(() => socket.disconnect(true), 50);
      return;
    }
    const user = who.user;
    socket.data.userId = user.id;
    socket.join(['u:' + user.id, 's:' + who.session.id]);
    setActive(socket, true);
    socket.on('presence:state', (d) => setActive(socket, !(d && d.active === false)));
    socket.on('chat:typing', (d) => {
      const c = d && db.chats.get(String(d.chatId));
      if (!c || !c.members.has(user.id)) return;
      const others = [...c.members.keys()].filter((id) => id !== user.id && !S.isBlocked(id, user.id));
      S.emitTo(others, 'chat:typing', {
        chatId: c.id, userId: user.id, name: S.str(d.name) || S.fullName(user), typing: d.typing !== false,
      });
    });
    for (const fn of handlers) fn(socket, user);
    socket.on('disconnect', () => setActive(socket, null));
    socket.emit('ready', { userId: user.id, sessionId: who.session.id });
  });
  return io;
}

module.exports = { attach, onConnection, presenceOf, broadcastPresence, contactsOf };
