// Stand-in for the app's backend, for tests and local runs (not the real server).
// This file holds the in-memory state every route answers from, and the helpers the routes share.
'use strict';
const crypto = require('crypto');
const http = require('http');

const db = {
  users: new Map(),        // id -> user (with passwordHash)
  sessions: new Map(),     // sid -> {id, userId, userAgent, ip, createdAt, refreshToken, revoked, device: {deviceKind, deviceName}}
  refresh: new Map(),      // refreshToken -> sid
  chats: new Map(),        // id -> chat {id, type, title, avatarUrl, familyId, systemKey, members: Map}
  messages: new Map(),     // chatId -> [message] in creation order
  blocks: new Set(),       // `${blocker}>${blocked}`
  uploads: new Map(),      // file name -> {name, path, mime, size, ownerId}
  presence: new Map(),     // userId -> {sockets: Map(socketId -> active), lastSeenAt}
  devices: new Map(),      // fcmToken -> {userId, sid, platform}
  statuses: [],            // legacy statuses and stories (audience set on stories)
  channels: new Map(),
  posts: new Map(),
  families: new Map(),
  memberships: new Map(),  // membership id -> {id, familyId, userId, role, status, message, createdAt}
  persons: [], relations: [], treeRequests: [],
  events: new Map(), polls: new Map(), announcements: new Map(),
  reports: [], themes: new Map(), calls: [], games: new Map(),
  recovery: new Map(),     // challengeId -> {code, userId, kind, email, expiresAt}
  linkCodes: new Map(),
  settings: { heritageImageUrl: null, statusPhotoSeconds: 5, statusTtlHours: 24 },
};

class HttpError extends Error {
  constructor(status, message) { super(message); this.status = status; }
}
const fail = (status, message) => { throw new HttpError(status, message || http.STATUS_CODES[status]); };
const newId = () => crypto.randomUUID();
const now = () => new Date().toISOString();
const str = (v) => (typeof v === 'string' ? v.trim() : v == null ? '' : String(v));
const opt = (v) => { const s = str(v); return s === '' ? null : s; };

/** Digits of a phone with a leading '+', Russian 8/10-digit forms made +7; null when not a phone. */
function normPhone(p) {
  let d = str(p).replace(/\D/g, '');
  if (d.length === 11 && d[0] === '8') d = '7' + d.slice(1);
  else if (d.length === 10) d = '7' + d;
  return d.length >= 10 && d.length <= 15 ? '+' + d : null;
}

function hashPassword(pw) {
  const salt = crypto.randomBytes(8).toString('hex');
  return salt + ':' + crypto.scryptSync(String(pw), salt, 32).toString('hex');
}
function checkPassword(user, pw) {
  const [salt, h] = user.passwordHash.split(':');
  return crypto.scryptSync(String(pw ?? ''), salt, 32).toString('hex') === h;
}

const fullName = (u) => (u ? [u.firstName, u.lastName].filter(Boolean).join(' ') || u.login || '' : '');
const user = (id) => db.users.get(id);
const mustUser = (id) => { const u = db.users.get(id); if (!u || u.deleted) fail(404, 'Пользователь не найден'); return u; };
const privacy = (u) => (u.settings && typeof u.settings.privacy === 'object' && u.settings.privacy) || {};

/** The account as the app's UserModel reads it. */
function userModel(u) {
  return {
    id: u.id, login: u.login || '', phone: u.phone || '', firstName: u.firstName || '', lastName: u.lastName || '',
    middleName: u.middleName, secondName: u.secondName, maidenName: u.maidenName, avatarUrl: u.avatarUrl,
    bio: u.bio, birthDate: u.birthDate, birthYearOnly: !!u.birthYearOnly, gender: u.gender || 'unspecified',
    maritalStatus: u.maritalStatus || 'unspecified', isAdmin: !!u.isAdmin, themeId: u.themeId,
    settings: u.settings || {}, termsAcceptedVersion: u.termsAcceptedVersion,
  };
}
/** The short card used in lists (search, members, authors). */
function userBrief(u) {
  if (!u) return null;
  return {
    id: u.id, firstName: u.firstName || '', lastName: u.lastName || '', middleName: u.middleName,
    maidenName: u.maidenName, login: u.login || '', avatarUrl: u.avatarUrl, name: fullName(u),
  };
}

const isBlocked = (blocker, blocked) => db.blocks.has(`${blocker}>${blocked}`);

// Realtime fan-out; realtime.js sets `io` once the socket server exists.
const rt = { io: null };
function emitTo(userIds, event, data) {
  if (!rt.io) return;
  for (const id of new Set(userIds)) rt.io.to('u:' + id).emit(event, data);
}
const emitAll = (event, data) => rt.io && rt.io.emit(event, data);
const admins = () => [...db.users.values()].filter((u) => u.isAdmin && !u.deleted).map((u) => u.id);

module.exports = {
  db, HttpError, fail, newId, now, str, opt, normPhone, hashPassword, checkPassword, fullName, user, mustUser,
  privacy, userModel, userBrief, isBlocked, rt, emitTo, emitAll, admins,
};
