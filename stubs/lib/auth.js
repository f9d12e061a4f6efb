// Stand-in for the app's backend, for tests and local runs (not the real server).
// Accounts, sessions, JWT access tokens (sub = user id, sid = session id), refresh, recovery and the users/* calls;
// device-link codes, issued as the desktop program would by the stub-only call POST /stub/link-codes.
'use strict';
const crypto = require('crypto');
const jwt = require('jsonwebtoken');
const S = require('./store');
const { db, fail, str, opt } = S;

const SECRET = process.env.STUB_JWT_SECRET || crypto.randomBytes(32).toString('hex');
const ACCESS_TTL = Number(process.env.STUB_ACCESS_TTL_SECONDS || 900);
const TERMS_VERSION = '1';
const BANNED = 'Аккаунт заблокирован за нарушение правил';
const DELETED = 'Аккаунт удалён';

const randomToken = () => crypto.randomBytes(32).toString('base64url');
const accessFor = (s) => jwt.sign({ sub: s.userId, sid: s.id }, SECRET, { expiresIn: ACCESS_TTL });

function deviceOf(ua) {
  const u = str(ua);
  if (/android/i.test(u)) return { deviceKind: 'android', deviceName: (u.match(/^([^/ ]+)/) || [, 'Android'])[1] };
  if (/iphone|ipad|ios/i.test(u)) return { deviceKind: 'ios', deviceName: 'iOS' };
  return { deviceKind: 'desktop', deviceName: u.split(' ')[0] || 'Browser' };
}

function openSession(user, req, device = deviceOf(req.get('user-agent'))) {
  const s = {
    id: crypto.randomBytes(12).toString('base64url'), userId: user.id, userAgent: str(req.get('user-agent')),
    ip: req.ip, createdAt: S.now(), refreshToken: randomToken(), revoked: false, device,
  };
  db.sessions.set(s.id, s);
  db.refresh.set(s.refreshToken, s.id);
  return { user: S.userModel(user), accessToken: accessFor(s), refreshToken: s.refreshToken };
}

function revokeSession(s) {
  s.revoked = true;
  db.refresh.delete(s.refreshToken);
  if (S.rt.io) S.rt.io.in('s:' + s.id).disconnectSockets(true);
}

/** Checks an access token; returns {user, session} or throws the answer the app classifies. */
function verifyAccess(token) {
  let p;
  try { p = jwt.verify(str(token), SECRET); } catch (e) { fail(401, 'Unauthorized'); }
  const s = db.sessions.get(p.sid);
  const u = S.user(p.sub);
  if (u && u.deleted) fail(401, DELETED);
  if (!s || s.revoked || !u || s.userId !== u.id) fail(401, 'Unauthorized');
  if (u.isActive === false) fail(403, BANNED);
  return { user: u, session: s };
}

const PUBLIC = new Set([
  'POST /auth/login', 'POST /auth/register', 'POST /auth/logout', 'POST /auth/refresh', 'GET /app/version',
  'GET /auth/recovery/capabilities', 'POST /auth/recovery/password/request', 'POST /auth/recovery/password/confirm',
  'GET /settings/public', 'GET /legal/meta', 'POST /stub/link-codes',
]);

/** Express middleware for /api: sets req.user/req.session or answers 401/403. */
function middleware(req, res, next) {
  const bearer = (str(req.get('authorization')).match(/^Bearer\s+(.+)$/i) || [])[1];
  if (PUBLIC.has(`${req.method} ${req.path}`)) {
    try { if (bearer) Object.assign(req, verifyAccess(bearer)); } catch (e) { /* public call: token optional */ }
    return next();
  }
  if (!bearer) return next(new S.HttpError(401, 'Unauthorized'));
  try { Object.assign(req, verifyAccess(bearer)); next(); } catch (e) { next(e); }
}

function createUser(fields) {
  const u = {
    id: S.newId(), login: opt(fields.login), phone: S.normPhone(fields.phone) || '', email: null, emailVerified: false,
    passwordHash: S.hashPassword(fields.password), firstName: str(fields.firstName), lastName: str(fields.lastName),
    middleName: null, secondName: opt(fields.secondName), maidenName: opt(fields.maidenName),
    gender: ['male', 'female'].includes(fields.gender) ? fields.gender : 'unspecified', maritalStatus: 'unspecified',
    birthDate: opt(fields.birthDate), birthYearOnly: !!fields.birthYearOnly, bio: null, avatarUrl: null,
    isAdmin: !!fields.isAdmin, isActive: true, deleted: false, themeId: null, settings: {},
    termsAcceptedVersion: fields.acceptTerms ? str(fields.termsVersion) || TERMS_VERSION : null, createdAt: S.now(),
  };
  db.users.set(u.id, u);
  return u;
}

const LOGIN_RE = /^[A-Za-z0-9_.]{3,32}$/;
function findByIdentifier(identifier) {
  const id = str(identifier).toLowerCase();
  const phone = S.normPhone(id);
  for (const u of db.users.values()) {
    if (u.deleted) continue;
    if ((u.login && u.login.toLowerCase() === id) || (phone && u.phone === phone) || (u.email && u.email === id)) return u;
  }
  return null;
}
function loginTaken(login, except) {
  const l = login.toLowerCase();
  return [...db.users.values()].some((u) => !u.deleted && u !== except && u.login && u.login.toLowerCase() === l);
}

/** The profile another user may see, with the owner's privacy flags applied. */
function publicCard(u, viewer) {
  const p = S.privacy(u);
  const self = viewer && viewer.id === u.id;
  const show = (flag) => self || p[flag] !== false;
  return {
    ...S.userBrief(u), secondName: u.secondName, phone: show('showPhone') ? u.phone : null,
    bio: show('showBio') ? u.bio : null, birthDate: show('showBirthDate') ? u.birthDate : null,
    birthYearOnly: !!u.birthYearOnly, gender: show('showGender') ? u.gender : 'unspecified',
    maritalStatus: show('showMaritalStatus') ? u.maritalStatus : 'unspecified',
  };
}

function challenge(kind, userId, email) {
  const c = { id: S.newId(), code: String(crypto.randomInt(100000, 1000000)), kind, userId, email, expiresAt: Date.now() + 600000 };
  db.recovery.set(c.id, c);
  // No mail goes out from a stand-in: the code is printed for whoever runs it.
  console.log(`[stub] ${kind} code for ${email || userId}: ${c.code}`);
  return { challengeId: c.id, expiresIn: 600, resendAfter: 60, message: 'Код отправлен' };
}
function takeChallenge(id, code, kind) {
  const c = db.recovery.get(str(id));
  if (!c || c.kind !== kind || c.expiresAt < Date.now()) fail(404, 'Код истёк');
  if (c.code !== str(code)) fail(400, 'Неверный код');
  db.recovery.delete(c.id);
  return c;
}

function register(api) {
  api.post('/auth/register', (req) => {
    const b = req.body || {};
    const phone = S.normPhone(b.phone);
    if (!phone) fail(400, 'Неверный номер телефона');
    if (!str(b.firstName) || !str(b.lastName)) fail(400, 'Укажите имя и фамилию');
    if (str(b.password).length < 6) fail(400, 'Пароль должен быть не короче 6 символов');
    if (b.login != null && str(b.login) && !LOGIN_RE.test(str(b.login))) fail(400, 'Недопустимый логин');
    if ([...db.users.values()].some((u) => !u.deleted && u.phone === phone)) fail(409, 'Телефон уже зарегистрирован');
    if (str(b.login) && loginTaken(str(b.login))) fail(409, 'Логин занят');
    return openSession(createUser({ ...b, phone }), req);
  });
  api.post('/auth/login', (req) => {
    const b = req.body || {};
    const u = findByIdentifier(b.identifier);
    if (!u || !S.checkPassword(u, b.password)) fail(401, 'Неверный логин или пароль');
    if (u.isActive === false) fail(403, BANNED);
    return openSession(u, req);
  });
  api.post('/auth/logout', (req) => {
    const sid = db.refresh.get(str(req.body && req.body.refreshToken));
    if (sid) revokeSession(db.sessions.get(sid));
    return { ok: true };
  });
  api.post('/auth/refresh', (req) => {
    const sid = db.refresh.get(str(req.body && req.body.refreshToken));
    const s = sid && db.sessions.get(sid);
    if (!s || s.revoked) fail(401, 'Unauthorized');
    const u = S.user(s.userId);
    if (u.deleted) fail(401, DELETED);
    if (u.isActive === false) fail(403, BANNED);
    db.refresh.delete(s.refreshToken);
    s.refreshToken = randomToken();
    db.refresh.set(s.refreshToken, s.id);
    return { accessToken: accessFor(s), refreshToken: s.refreshToken };
  });

  api.get('/auth/recovery/capabilities', () => ({ emailRecovery: true }));
  api.get('/auth/recovery/email', (req) => ({ email: req.user.email, verified: !!req.user.emailVerified }));
  api.post('/auth/recovery/email/request', (req) => {
    const email = str(req.body.email).toLowerCase();
    if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(email)) fail(400, 'Неверный адрес почты');
    if (!S.checkPassword(req.user, req.body.currentPassword)) fail(403, 'Неверный пароль');
    return challenge('email', req.user.id, email);
  });
  api.post('/auth/recovery/email/confirm', (req) => {
    const c = takeChallenge(req.body.challengeId, req.body.code, 'email');
    const u = S.user(c.userId);
    u.email = c.email; u.emailVerified = true;
    return { ok: true, email: u.email };
  });
  api.post('/auth/recovery/password/request', (req) => {
    const u = findByIdentifier(req.body.identifier);
    if (!u || !u.emailVerified) fail(404, 'Для этого аккаунта не указана почта');
    return challenge('password', u.id, u.email);
  });
  api.post('/auth/recovery/password/confirm', (req) => {
    if (str(req.body.newPassword).length < 6) fail(400, 'Пароль должен быть не короче 6 символов');
    const c = takeChallenge(req.body.challengeId, req.body.code, 'password');
    S.user(c.userId).passwordHash = S.hashPassword(req.body.newPassword);
    return { ok: true };
  });
  // Stub only: issues a pending link code, as the desktop program does before it shows it as a QR; {name} names the computer.
  api.post('/stub/link-codes', (req) => {
    const code = randomToken();
    db.linkCodes.set(code, { name: str(req.body && req.body.name) || 'Компьютер' });
    return { code, qr: 'xion-link:' + code };
  });
  api.post('/auth/link/confirm', (req) => {
    const code = str(req.body.qr).replace(/^xion-link:/, '');
    const link = db.linkCodes.get(code);
    if (!link) fail(404, 'Код устарел');
    db.linkCodes.delete(code);
    // Confirming signs the computer in to the confirming account.
    openSession(req.user, req, { deviceKind: 'desktop', deviceName: link.name });
    return { ok: true, device: { name: link.name } };
  });

  api.get('/users/me', (req) => S.userModel(req.user));
  api.patch('/users/me', (req) => {
    const u = req.user, b = req.body || {};
    for (const k of ['firstName', 'lastName', 'middleName', 'secondName', 'maidenName', 'bio']) if (k in b) u[k] = opt(b[k]);
    if (!u.firstName) u.firstName = '';
    if (!u.lastName) u.lastName = '';
    if (['male', 'female', 'unspecified'].includes(b.gender)) u.gender = b.gender;
    if (['unspecified', 'single', 'married', 'divorced', 'widowed'].includes(b.maritalStatus)) u.maritalStatus = b.maritalStatus;
    if ('birthDate' in b) u.birthDate = opt(b.birthDate);
    if ('birthYearOnly' in b) u.birthYearOnly = !!b.birthYearOnly;
    return S.userModel(u);
  });
  api.patch('/users/me/settings', (req) => {
    const s = req.body && req.body.settings;
    if (!s || typeof s !== 'object' || Array.isArray(s)) fail(400, 'settings must be an object');
    req.user.settings = s;
    return S.userModel(req.user);
  });
  api.post('/users/me/login', (req) => {
    const login = str(req.body.login);
    if (!LOGIN_RE.test(login)) fail(400, 'Недопустимый логин');
    if (loginTaken(login, req.user)) fail(409, 'Логин занят');
    req.user.login = login;
    return S.userModel(req.user);
  });
  api.post('/users/me/password', (req) => {
    if (!S.checkPassword(req.user, req.body.currentPassword)) fail(403, 'Неверный текущий пароль');
    if (str(req.body.newPassword).length < 6) fail(400, 'Пароль должен быть не короче 6 символов');
    req.user.passwordHash = S.hashPassword(req.body.newPassword);
    return { ok: true };
  });
  api.post('/users/me/accept-terms', (req) => {
    req.user.termsAcceptedVersion = str(req.body.version) || TERMS_VERSION;
    return { ok: true, version: req.user.termsAcceptedVersion };
  });
  api.delete('/users/me', (req) => {
    if (str(req.body && req.body.confirm) !== 'УДАЛИТЬ') fail(400, 'Подтвердите удаление');
    req.user.deleted = true;
    for (const s of db.sessions.values()) if (s.userId === req.user.id && !s.revoked) revokeSession(s);
    return { ok: true };
  });
  api.get('/users/me/sessions', (req) => [...db.sessions.values()]
    .filter((s) => s.userId === req.user.id && !s.revoked)
    .map((s) => ({ id: s.id, userAgent: s.userAgent, ip: s.ip, createdAt: s.createdAt, current: s.id === req.session.id, ...s.device })));
  api.delete('/users/me/sessions/:id', (req) => {
    const s = db.sessions.get(req.params.id);
    if (!s || s.userId !== req.user.id || s.revoked) fail(404, 'Сессия не найдена');
    revokeSession(s);
    return { ok: true };
  });
  api.delete('/users/me/sessions', (req) => {
    for (const s of db.sessions.values()) if (s.userId === req.user.id && !s.revoked && s.id !== req.session.id) revokeSession(s);
    return { ok: true };
  });
  api.get('/users/search', (req) => {
    const q = str(req.query.q).toLowerCase();
    return [...db.users.values()]
      .filter((u) => !u.deleted && !u.system && u.id !== req.user.id && u.isActive !== false)
      .filter((u) => !q || [u.firstName, u.lastName, u.middleName, u.maidenName, u.login, u.phone]
        .some((f) => f && f.toLowerCase().includes(q)))
      .slice(0, 50).map(S.userBrief);
  });
  api.post('/users/match-contacts', (req) => {
    const phones = new Set((req.body.phones || []).map(S.normPhone).filter(Boolean));
    return [...db.users.values()]
      .filter((u) => !u.deleted && u.id !== req.user.id && phones.has(u.phone))
      .map((u) => ({ ...S.userBrief(u), phone: u.phone }));
  });
  api.post('/statuses/stories/contacts/match', (req) => {
    const input = Array.isArray(req.body.phones) ? req.body.phones : [];
    const normalized = input.map(S.normPhone);
    const valid = new Set(normalized.filter(Boolean));
    const userIds = [...db.users.values()]
      .filter((u) => !u.deleted && u.id !== req.user.id && valid.has(u.phone)).map((u) => u.id)
      .sort().slice(0, 500);
    const normalizedCount = normalized.filter(Boolean).length;
    return { schemaVersion: 1, complete: true, inputCount: input.length, normalizedCount,
      invalidCount: input.length - normalizedCount, userIds };
  });
  api.get('/users/:id', (req) => publicCard(S.mustUser(req.params.id), req.user));
}

module.exports = { register, middleware, verifyAccess, createUser, publicCard, revokeSession, TERMS_VERSION, BANNED };
