// Stand-in for the app's backend, for tests and local runs (not the real server).
// Families and memberships (family chat included), the formal tree and its change requests, events, polls,
// announcements, the moderation queues for them, and the sections' read marks.
'use strict';
const S = require('./store');
const media = require('./media');
const chats = require('./chats');
const { db, fail, str, opt } = S;
const { approvedIn, familyRole } = require('./social');

const memberships = () => [...db.memberships.values()];
const membershipOf = (familyId, userId) => memberships().find((m) => m.familyId === familyId && m.userId === userId);
const approvedIds = (familyId) => memberships().filter((m) => m.familyId === familyId && m.status === 'approved').map((m) => m.userId);
const isModerator = (familyId, user) => user.isAdmin || familyRole(familyId, user.id) === 'moderator';
const moderatorsOf = (familyId) => [...new Set([...S.admins(), ...memberships()
  .filter((m) => m.familyId === familyId && m.status === 'approved' && m.role === 'moderator').map((m) => m.userId)])];

function familyOf(req, id = req.params.id) {
  const f = db.families.get(id);
  if (!f || (f.status !== 'approved' && f.createdBy !== req.user.id && !req.user.isAdmin)) fail(404, 'Семья не найдена');
  return f;
}
function familyView(f, me) {
  const m = me && membershipOf(f.id, me);
  return {
    id: f.id, name: f.name, slug: f.slug, description: f.description, avatarUrl: f.avatarUrl, status: f.status,
    _count: { memberships: approvedIds(f.id).length, persons: db.persons.filter((p) => p.familyId === f.id).length },
    myMembership: m ? { id: m.id, role: m.role, status: m.status } : null, createdAt: f.createdAt,
  };
}
function join(f, userId, role, status, message) {
  const m = { id: S.newId(), familyId: f.id, userId, role, status, message: opt(message), createdAt: S.now() };
  db.memberships.set(m.id, m);
  return m;
}
function familyChat(f) {
  return [...db.chats.values()].find((c) => c.type === 'family' && c.familyId === f.id);
}

// Events, polls and announcements share visibility and moderation: an item is approved at once when its
// author may publish there (an admin, or a moderator of its family), else it waits in a queue.
const SECTIONS = { events: db.events, polls: db.polls, announcements: db.announcements };
function canView(item, me) {
  if (item.rejectedAt || item.deletedAt) return false;
  if (item.authorId === me.id) return true;
  if (!item.approvedAt) return false;
  return !item.familyId || approvedIn(item.familyId, me.id) || me.isAdmin;
}
function listOf(map, req, archived) {
  const fam = opt(req.query.familyId);
  return [...map.values()].filter((x) => canView(x, req.user) && (!fam || x.familyId === fam) &&
    x.archivedBy.has(req.user.id) === archived).sort((a, b) => (a.createdAt < b.createdAt ? 1 : -1));
}
function itemOf(map, req) {
  const x = map.get(req.params.id);
  if (!x || !canView(x, req.user)) fail(404, 'Не найдено');
  return x;
}
function newItem(map, req, fields) {
  const familyId = opt(req.body.familyId);
  if (familyId) {
    if (!db.families.get(familyId)) fail(404, 'Семья не найдена');
    if (!approvedIn(familyId, req.user.id) && !req.user.isAdmin) fail(403, 'Нет доступа к семье');
  }
  const x = {
    id: S.newId(), authorId: req.user.id, familyId, createdAt: S.now(), archivedBy: new Set(), deletedAt: null,
    rejectedAt: null, ...fields,
  };
  x.approvedAt = (familyId ? isModerator(familyId, req.user) : req.user.isAdmin) ? x.createdAt : null;
  map.set(x.id, x);
  return x;
}
const audience = (x) => (x.familyId ? approvedIds(x.familyId) : [...db.users.keys()]);
function announce(section, x, fresh) {
  if (!x.approvedAt) {
    S.emitTo(x.familyId ? moderatorsOf(x.familyId) : S.admins(), 'moderation:request', { section, id: x.id, familyId: x.familyId });
  } else if (section === 'events') {
    S.emitTo(audience(x), fresh ? 'event:new' : 'event:updated', { eventId: x.id, familyId: x.familyId });
  }
}
function removeItem(map, req) {
  const x = itemOf(map, req);
  if (x.authorId !== req.user.id && !(x.familyId ? isModerator(x.familyId, req.user) : req.user.isAdmin)) fail(403, 'Нет прав');
  x.deletedAt = S.now();
  return { ok: true };
}
function archiveRoutes(api, name, map) {
  api.get(`/${name}/archived`, (req) => listOf(map, req, true).map((x) => views[name](x, req.user.id)));
  api.post(`/${name}/:id/archive`, (req) => { itemOf(map, req).archivedBy.add(req.user.id); return { ok: true }; });
  api.post(`/${name}/:id/unarchive`, (req) => { itemOf(map, req).archivedBy.delete(req.user.id); return { ok: true }; });
  api.delete(`/${name}/:id`, (req) => removeItem(map, req));
}

const familyBrief = (id) => { const f = id && db.families.get(id); return f ? { id: f.id, name: f.name } : null; };
const views = {
  events(e, me) {
    return {
      id: e.id, title: e.title, description: e.description, location: e.location, startsAt: e.startsAt, endsAt: e.endsAt,
      familyId: e.familyId, family: familyBrief(e.familyId), _count: { participants: [...e.rsvp.values()].filter((r) => r === 'going').length },
      myRsvp: e.rsvp.get(me) || null, approvedAt: e.approvedAt, createdAt: e.createdAt, authorId: e.authorId,
      archived: e.archivedBy.has(me),
    };
  },
  polls(p, me) {
    const closed = !!p.closesAt && p.closesAt < S.now();
    return {
      id: p.id, question: p.question, votesPublic: p.votesPublic, allowCustom: p.allowCustom, closesAt: p.closesAt, closed,
      total: p.votes.size, myOptionId: (p.votes.get(me) || {}).optionId || null, familyId: p.familyId,
      family: familyBrief(p.familyId), approvedAt: p.approvedAt, createdAt: p.createdAt, authorId: p.authorId,
      options: p.options.map((o) => {
        const voters = [...p.votes.entries()].filter(([, v]) => v.optionId === o.id);
        return { id: o.id, text: o.text, count: voters.length,
          voters: p.votesPublic ? voters.map(([uid]) => ({ userId: uid, userName: S.fullName(S.user(uid)) })) : [] };
      }),
    };
  },
  announcements(a) {
    const u = S.user(a.authorId) || {};
    return { id: a.id, authorName: S.fullName(u), authorAvatar: u.avatarUrl, authorId: a.authorId, text: a.text,
      createdAt: a.createdAt, approvedAt: a.approvedAt, familyId: a.familyId, family: familyBrief(a.familyId) };
  },
};

function register(api) {
  api.get('/families/mine', (req) => memberships().filter((m) => m.userId === req.user.id && m.status !== 'rejected')
    .map((m) => ({ id: m.id, role: m.role, status: m.status, family: familyView(db.families.get(m.familyId), req.user.id) })));
  api.get('/families/search', (req) => {
    const q = str(req.query.q).toLowerCase();
    return [...db.families.values()].filter((f) => f.status === 'approved' &&
      (!q || f.name.toLowerCase().includes(q) || (f.description || '').toLowerCase().includes(q)))
      .map((f) => familyView(f, req.user.id));
  });
  api.get('/families/pending', (req) => {
    if (!req.user.isAdmin) fail(403, 'Только для администраторов');
    return [...db.families.values()].filter((f) => f.status === 'pending').map((f) => ({
      id: f.id, name: f.name, description: f.description, createdBy: S.userBrief(S.user(f.createdBy)),
      _count: { memberships: approvedIds(f.id).length },
    }));
  });
  api.post('/families', (req) => {
    const name = str(req.body.name);
    if (!name) fail(400, 'Укажите название');
    const f = { id: S.newId(), name, slug: name.toLowerCase().replace(/\s+/g, '-'), description: opt(req.body.description),
      avatarUrl: null, status: 'pending', createdBy: req.user.id, createdAt: S.now() };
    db.families.set(f.id, f);
    join(f, req.user.id, 'moderator', 'approved');
    S.emitTo(S.admins(), 'moderation:request', { section: 'families', id: f.id });
    return familyView(f, req.user.id);
  });
  api.get('/families/:id', (req) => familyView(familyOf(req), req.user.id));
  api.post('/families/:id/join', (req) => {
    const f = familyOf(req);
    if (f.status !== 'approved') fail(400, 'Семья ещё не одобрена');
    const m = membershipOf(f.id, req.user.id);
    if (m && m.status !== 'rejected') fail(409, m.status === 'approved' ? 'Вы уже в семье' : 'Заявка уже отправлена');
    if (m) db.memberships.delete(m.id);
    const mm = join(f, req.user.id, 'user', 'pending', req.body && req.body.message);
    S.emitTo(moderatorsOf(f.id), 'family:request', { familyId: f.id, membershipId: mm.id });
    return { ok: true };
  });
  const decideFamily = (status) => (req) => {
    if (!req.user.isAdmin) fail(403, 'Только для администраторов');
    const f = familyOf(req);
    if (f.status !== 'pending') fail(409, 'Семья уже рассмотрена');
    f.status = status;
    if (status === 'approved') {
      const c = chats.newChat('family', { title: f.name, familyId: f.id }, approvedIds(f.id), f.createdBy);
      S.emitTo(chats.memberIds(c), 'chat:updated', { chatId: c.id });
    }
    S.emitTo([f.createdBy], 'family:decision', { familyId: f.id, status });
    return { ok: true };
  };
  api.post('/families/:id/approve-family', decideFamily('approved'));
  api.post('/families/:id/reject-family', decideFamily('rejected'));
  api.get('/families/:id/requests', (req) => {
    const f = familyOf(req);
    if (!isModerator(f.id, req.user)) fail(403, 'Нет прав');
    return memberships().filter((m) => m.familyId === f.id && m.status === 'pending')
      .map((m) => ({ id: m.id, status: m.status, message: m.message, createdAt: m.createdAt, user: S.userBrief(S.user(m.userId)) }));
  });
  const decideMember = (status) => (req) => {
    const m = db.memberships.get(req.params.mid);
    if (!m) fail(404, 'Заявка не найдена');
    if (!isModerator(m.familyId, req.user)) fail(403, 'Нет прав');
    if (m.status !== 'pending') fail(409, 'Заявка уже рассмотрена');
    m.status = status;
    const c = familyChat(db.families.get(m.familyId));
    if (status === 'approved' && c && chats.addMember(c, m.userId)) S.emitTo(chats.memberIds(c), 'chat:updated', { chatId: c.id });
    S.emitTo([m.userId], 'membership:updated', { familyId: m.familyId, membershipId: m.id, status });
    return { ok: true };
  };
  api.post('/families/memberships/:mid/approve', decideMember('approved'));
  api.post('/families/memberships/:mid/reject', decideMember('rejected'));
  api.post('/families/:id/avatar', media.upload, (req) => {
    const f = familyOf(req);
    if (!isModerator(f.id, req.user)) fail(403, 'Нет прав');
    f.avatarUrl = media.saveUpload(req, 'families').url;
    const c = familyChat(f);
    if (c) c.avatarUrl = f.avatarUrl;
    S.emitTo(approvedIds(f.id), 'family:updated', { familyId: f.id });
    return familyView(f, req.user.id);
  });

  // Formal tree.
  const memberFamily = (req) => {
    const f = familyOf(req, req.params.familyId);
    if (!approvedIn(f.id, req.user.id) && !req.user.isAdmin) fail(403, 'Нет доступа к семье');
    return f;
  };
  const PERSON_KEYS = ['firstName', 'lastName', 'middleName', 'maidenName', 'gender', 'birthDate', 'birthYearOnly',
    'deathDate', 'bio', 'userId'];
  const requestView = (r) => ({ id: r.id, kind: r.kind, status: r.status, payload: r.payload, note: r.note,
    author: S.userBrief(S.user(r.authorId)), familyId: r.familyId, createdAt: r.createdAt });
  api.get('/families/:familyId/tree', (req) => {
    const f = memberFamily(req);
    return {
      persons: db.persons.filter((p) => p.familyId === f.id).map(({ familyId, ...p }) => p),
      relations: db.relations.filter((r) => r.familyId === f.id).map(({ familyId, ...r }) => r),
    };
  });
  api.post('/families/:familyId/tree/requests', (req) => {
    const f = memberFamily(req);
    const kind = str(req.body.kind);
    const payload = req.body.payload || {};
    if (!['add_person', 'edit_person'].includes(kind)) fail(400, 'Неизвестный вид запроса');
    if (kind === 'edit_person' && !db.persons.some((p) => p.id === payload.personId && p.familyId === f.id)) fail(404, 'Человек не найден');
    if (kind === 'add_person' && !str(payload.firstName)) fail(400, 'Укажите имя');
    const r = { id: S.newId(), familyId: f.id, kind, payload, status: 'pending', authorId: req.user.id, note: null, createdAt: S.now() };
    db.treeRequests.push(r);
    S.emitTo(moderatorsOf(f.id), 'tree:request', { familyId: f.id, requestId: r.id });
    return { ok: true };
  });
  api.post('/families/:familyId/tree/suggest', (req) => {
    const f = memberFamily(req);
    const parts = ['firstName', 'lastName', 'middleName', 'maidenName'].map((k) => str(req.body[k]).toLowerCase()).filter(Boolean);
    return db.persons.filter((p) => p.familyId === f.id && parts.length &&
      parts.some((x) => [p.firstName, p.lastName, p.middleName, p.maidenName].some((v) => v && v.toLowerCase() === x)));
  });
  api.get('/tree/requests/mine', (req) => db.treeRequests
    .filter((r) => r.authorId === req.user.id && (!req.query.familyId || r.familyId === req.query.familyId)).map(requestView));
  api.get('/families/:familyId/tree/requests/pending', (req) => {
    const f = memberFamily(req);
    if (!isModerator(f.id, req.user)) fail(403, 'Нет прав');
    return db.treeRequests.filter((r) => r.familyId === f.id && r.status === 'pending').map(requestView);
  });
  const decideTree = (status) => (req) => {
    const r = db.treeRequests.find((x) => x.id === req.params.requestId);
    if (!r) fail(404, 'Запрос не найден');
    if (!isModerator(r.familyId, req.user)) fail(403, 'Нет прав');
    if (r.status !== 'pending') fail(409, 'Запрос уже рассмотрен');
    r.status = status;
    r.note = opt(req.body && req.body.note);
    if (status === 'approved') {
      let p = r.kind === 'edit_person' && db.persons.find((x) => x.id === r.payload.personId);
      if (!p) { p = { id: S.newId(), familyId: r.familyId, avatarUrl: null, deathDate: null, userId: null }; db.persons.push(p); }
      for (const k of PERSON_KEYS) if (r.payload[k] !== undefined) p[k] = r.payload[k];
    }
    S.emitTo([...approvedIds(r.familyId), r.authorId], 'tree:updated', { familyId: r.familyId, requestId: r.id, status });
    return { ok: true };
  };
  api.post('/tree/requests/:requestId/approve', decideTree('approved'));
  api.post('/tree/requests/:requestId/reject', decideTree('rejected'));

  // Events.
  api.get('/events', (req) => listOf(db.events, req, false).map((e) => views.events(e, req.user.id)));
  archiveRoutes(api, 'events', db.events);
  api.get('/events/:id/details', (req) => {
    const e = itemOf(db.events, req);
    return { id: e.id, title: e.title, description: e.description, location: e.location, startsAt: e.startsAt, endsAt: e.endsAt,
      familyName: (familyBrief(e.familyId) || {}).name || null, creatorName: S.fullName(S.user(e.authorId)), createdAt: e.createdAt,
      participants: [...e.rsvp.entries()].map(([uid, rsvp]) => ({ userId: uid, name: S.fullName(S.user(uid)), rsvp })) };
  });
  api.post('/events/:id/rsvp', (req) => {
    const e = itemOf(db.events, req);
    const r = str(req.body.rsvp);
    if (!['going', 'maybe', 'declined'].includes(r)) fail(400, 'Неверный ответ');
    e.rsvp.set(req.user.id, r);
    announce('events', e, false);
    return { ok: true };
  });
  api.post('/events', (req) => {
    const b = req.body || {};
    if (!str(b.title)) fail(400, 'Укажите название');
    if (!b.startsAt || isNaN(Date.parse(b.startsAt))) fail(400, 'Укажите дату');
    const e = newItem(db.events, req, { title: str(b.title), description: opt(b.description), location: opt(b.location),
      startsAt: new Date(b.startsAt).toISOString(), endsAt: b.endsAt ? new Date(b.endsAt).toISOString() : null, rsvp: new Map() });
    announce('events', e, true);
    return views.events(e, req.user.id);
  });

  // Polls.
  api.get('/polls', (req) => listOf(db.polls, req, false).map((p) => views.polls(p, req.user.id)));
  archiveRoutes(api, 'polls', db.polls);
  api.get('/polls/:id/details', (req) => {
    const p = itemOf(db.polls, req);
    return { id: p.id, question: p.question, createdAt: p.createdAt, closesAt: p.closesAt, total: p.votes.size,
      votes: [...p.votes.entries()].map(([uid, v]) => ({ userName: p.votesPublic ? S.fullName(S.user(uid)) : null,
        optionText: (p.options.find((o) => o.id === v.optionId) || {}).text, createdAt: v.createdAt })) };
  });
  api.post('/polls', (req) => {
    const b = req.body || {};
    const options = (Array.isArray(b.options) ? b.options : []).map((o) => str(typeof o === 'object' ? o.text : o)).filter(Boolean);
    if (!str(b.question)) fail(400, 'Укажите вопрос');
    if (options.length < 2 && !b.allowCustom) fail(400, 'Нужно хотя бы два варианта');
    const p = newItem(db.polls, req, { question: str(b.question), votesPublic: !!b.votesPublic, allowCustom: !!b.allowCustom,
      closesAt: b.closesAt ? new Date(b.closesAt).toISOString() : null, votes: new Map(),
      options: options.map((text) => ({ id: S.newId(), text })) });
    announce('polls', p, true);
    return views.polls(p, req.user.id);
  });
  api.post('/polls/:id/vote', (req) => {
    const p = itemOf(db.polls, req);
    if (!p.approvedAt) fail(400, 'Опрос на модерации');
    if (p.closesAt && p.closesAt < S.now()) fail(400, 'Голосование завершено');
    let option = p.options.find((o) => o.id === str(req.body.optionId));
    const custom = str(req.body.customText);
    if (!option && custom) {
      if (!p.allowCustom) fail(400, 'Свой ответ не разрешён');
      option = p.options.find((o) => o.text.toLowerCase() === custom.toLowerCase());
      if (!option) { option = { id: S.newId(), text: custom, custom: true }; p.options.push(option); }
    }
    if (!option) fail(400, 'Выберите вариант');
    p.votes.set(req.user.id, { optionId: option.id, createdAt: S.now() });
    return { ok: true };
  });

  // Announcements (also posted from a chat's menu).
  api.get('/announcements', (req) => listOf(db.announcements, req, false).map((a) => views.announcements(a)));
  api.post('/announcements', (req) => {
    const text = str(req.body.text);
    if (!text) fail(400, 'Пустое объявление');
    const a = newItem(db.announcements, req, { text });
    announce('announcements', a, true);
    return views.announcements(a);
  });

  // Section read marks: per user, the time each section was last opened; unread = items shown to him
  // since then that someone else wrote.
  const READ_SECTIONS = { events: db.events, announcements: db.announcements, voting: db.polls };
  const seenAt = new Map(); // `${userId}:${section}` -> ISO time
  api.get('/reads/unread', (req) => Object.fromEntries(Object.entries(READ_SECTIONS).map(([section, map]) => {
    const since = seenAt.get(`${req.user.id}:${section}`) || '';
    return [section, [...map.values()].filter((x) => canView(x, req.user) && x.authorId !== req.user.id &&
      !x.archivedBy.has(req.user.id) && (x.approvedAt || x.createdAt) > since).length];
  })));
  api.post('/reads/:section/seen', (req) => {
    if (!READ_SECTIONS[req.params.section]) fail(404, 'Неизвестный раздел');
    seenAt.set(`${req.user.id}:${req.params.section}`, S.now());
    return { ok: true };
  });

  // Moderation queues.
  for (const section of Object.keys(SECTIONS)) {
    const map = SECTIONS[section];
    const mayModerate = (x, user) => (x.familyId ? isModerator(x.familyId, user) : user.isAdmin);
    api.get(`/${section}/pending-moderation`, (req) => [...map.values()]
      .filter((x) => !x.approvedAt && !x.rejectedAt && !x.deletedAt && mayModerate(x, req.user))
      .map((x) => ({ ...views[section](x, req.user.id), family: familyBrief(x.familyId),
        author: S.userBrief(S.user(x.authorId)) })));
    const decide = (approve) => (req) => {
      const x = map.get(req.params.id);
      if (!x || x.deletedAt) fail(404, 'Не найдено');
      if (!mayModerate(x, req.user)) fail(403, 'Нет прав');
      if (x.approvedAt || x.rejectedAt) fail(409, 'Уже рассмотрено');
      if (approve) x.approvedAt = S.now(); else x.rejectedAt = S.now();
      if (approve) announce(section, x, true);
      return { ok: true };
    };
    api.post(`/${section}/:id/approve`, decide(true));
    api.post(`/${section}/:id/reject`, decide(false));
  }
}

module.exports = { register };
