// Stand-in for the app's backend, for tests and local runs (not the real server).
// Chat board games: parties with seats, revisions and turns; each kind's rules are in rules/.
'use strict';
const S = require('./store');
const chats = require('./chats');
const { db, fail, str } = S;

const backgammon = require('./rules/backgammon');
const RULES = {
  gomoku: require('./rules/gomoku'), backgammon: backgammon.long, short_backgammon: backgammon.short,
  chess: require('./rules/chess'), russian_checkers: require('./rules/checkers'),
};
const KINDS = Object.keys(RULES);
const MAX_REVISION = 2000;

function view(g, me) {
  const idx = g.playerIds.indexOf(me);
  const board = RULES[g.kind].view(g.state);
  return {
    id: g.id, chatId: g.chatId, kind: g.kind, status: g.status, revision: g.revision, hostUserId: g.hostUserId,
    players: g.playerIds.map((id) => { const u = S.user(id) || {}; return { id, name: S.fullName(u), avatarUrl: u.avatarUrl || null }; }),
    playerIds: g.playerIds, maxPlayers: 2, viewerIndex: idx >= 0 ? idx : null, turnIndex: g.status === 'active' ? g.state.turn : null,
    winnerIndex: g.winner, resignedIndex: g.resigned, result: g.result, finishReason: g.finishReason,
    board, legalMoves: board.legalMoves || [], createdAt: g.createdAt, updatedAt: g.updatedAt,
  };
}

function finish(g, reason, winner) {
  g.status = 'finished';
  g.finishReason = reason;
  g.winner = winner;
  g.result = winner == null ? 'draw' : `player${winner}`;
}

function move(g, me, m) {
  const p = g.playerIds.indexOf(me);
  if (g.status !== 'active' || p < 0) fail(403, 'Вы не участвуете в партии');
  const out = RULES[g.kind].play(g.state, p, m);
  if (out && out.error) fail(400, out.error);
  if (out) finish(g, 'completed', out.winner);
}

function register(api) {
  const gameOf = (req) => {
    const { c } = chats.access(req);
    const g = db.games.get(req.params.gameId);
    if (!g || g.chatId !== c.id) fail(404, 'Партия не найдена');
    return g;
  };
  const changed = (g) => {
    g.updatedAt = S.now();
    S.emitTo(chats.memberIds(db.chats.get(g.chatId)), 'chat:gameChanged', { chatId: g.chatId, gameId: g.id });
  };
  api.get('/chats/:chatId/games', (req) => {
    const { c } = chats.access(req);
    const games = [...db.games.values()].filter((g) => g.chatId === c.id)
      .sort((a, b) => (a.updatedAt < b.updatedAt ? 1 : -1)).slice(0, 20).map((g) => view(g, req.user.id));
    return { games, kinds: KINDS };
  });
  api.post('/chats/:chatId/games', (req) => {
    const { c } = chats.access(req);
    const kind = str(req.body.kind);
    if (!KINDS.includes(kind)) fail(400, 'Эта игра недоступна');
    const g = { id: S.newId(), chatId: c.id, kind, status: 'waiting', revision: 1, hostUserId: req.user.id,
      playerIds: [req.user.id], winner: null, resigned: null, result: null, finishReason: null,
      state: RULES[kind].create(), createdAt: S.now(), updatedAt: S.now() };
    db.games.set(g.id, g);
    changed(g);
    return view(g, req.user.id);
  });
  api.get('/chats/:chatId/games/:gameId', (req) => view(gameOf(req), req.user.id));
  api.post('/chats/:chatId/games/:gameId/:action', (req) => {
    const g = gameOf(req);
    const me = req.user.id;
    if (Number(req.body.revision) !== g.revision) fail(409, 'Партия изменилась');
    switch (req.params.action) {
      case 'join':
        if (g.status !== 'waiting' || g.playerIds.includes(me)) fail(400, 'Присоединиться нельзя');
        g.playerIds.push(me);
        if (g.playerIds.length === 2) g.status = 'active';
        break;
      case 'leave':
        if (g.status !== 'waiting' || !g.playerIds.includes(me)) fail(400, 'Выйти можно только до начала партии');
        g.playerIds = g.playerIds.filter((id) => id !== me);
        if (me === g.hostUserId || !g.playerIds.length) g.status = 'cancelled';
        break;
      case 'resign': {
        const p = g.playerIds.indexOf(me);
        if (g.status !== 'active' || p < 0) fail(400, 'Партия не идёт');
        g.resigned = p;
        finish(g, 'resigned', 1 - p);
        break;
      }
      case 'moves':
        move(g, me, req.body.move || {});
        break;
      default: fail(404, 'Неизвестное действие');
    }
    g.revision += 1;
    if (g.status === 'active' && g.revision >= MAX_REVISION) finish(g, 'revision_limit', null);
    changed(g);
    return view(g, me);
  });
}

module.exports = { register };
