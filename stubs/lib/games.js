// Stand-in for the app's backend, for tests and local runs (not the real server).
// Chat board games: parties with seats, revisions and turns. Only gomoku (five in a row on an unbounded board, with
// undo) has its rules here, so the list offers that kind alone.
'use strict';
const S = require('./store');
const chats = require('./chats');
const { db, fail, str } = S;

const KINDS = ['gomoku'];
const MAX_REVISION = 2000;
const LIMIT = 1000000;

function view(g, me) {
  const idx = g.playerIds.indexOf(me);
  return {
    id: g.id, chatId: g.chatId, kind: g.kind, status: g.status, revision: g.revision, hostUserId: g.hostUserId,
    players: g.playerIds.map((id) => { const u = S.user(id) || {}; return { id, name: S.fullName(u), avatarUrl: u.avatarUrl || null }; }),
    playerIds: g.playerIds, maxPlayers: 2, viewerIndex: idx >= 0 ? idx : null, turnIndex: g.status === 'active' ? g.turn : null,
    winnerIndex: g.winner, resignedIndex: g.resigned, result: g.result, finishReason: g.finishReason,
    board: { cells: g.cells, winningLine: g.winningLine, lastMove: g.cells[g.cells.length - 1] || null,
      undoRequest: g.undoRequest, undoSupported: true },
    legalMoves: [], createdAt: g.createdAt, updatedAt: g.updatedAt,
  };
}

/** The five-or-more line through (x, y) for player p, or null. */
function lineThrough(g, x, y, p) {
  const at = new Map(g.cells.map((c) => [c.x + ':' + c.y, c.player]));
  for (const [dx, dy] of [[1, 0], [0, 1], [1, 1], [1, -1]]) {
    const line = [{ x, y }];
    for (const s of [1, -1]) {
      for (let k = 1; at.get((x + s * dx * k) + ':' + (y + s * dy * k)) === p; k++) line.push({ x: x + s * dx * k, y: y + s * dy * k });
    }
    if (line.length >= 5) return line.sort((a, b) => a.x - b.x || a.y - b.y);
  }
  return null;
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
  const x = Number(m.x), y = Number(m.y);
  if (!Number.isInteger(x) || !Number.isInteger(y) || Math.abs(x) > LIMIT || Math.abs(y) > LIMIT) fail(400, 'Неверный ход');
  const last = g.cells[g.cells.length - 1];
  const type = str(m.type) || 'move';
  if (type === 'undo_request') {
    if (!last || last.player !== p || last.x !== x || last.y !== y || g.undoRequest) fail(400, 'Отменить можно только свой последний ход');
    g.undoRequest = { player: p, x, y };
  } else if (type === 'undo_accept' || type === 'undo_decline') {
    const u = g.undoRequest;
    if (!u || u.player === p || u.x !== x || u.y !== y) fail(400, 'Нет запроса на отмену');
    if (type === 'undo_accept') { g.cells.pop(); g.turn = u.player; }
    g.undoRequest = null;
  } else if (type === 'move') {
    if (g.turn !== p) fail(400, 'Сейчас не ваш ход');
    if (g.cells.some((c) => c.x === x && c.y === y)) fail(400, 'Клетка занята');
    g.cells.push({ x, y, player: p });
    g.undoRequest = null;
    const line = lineThrough(g, x, y, p);
    if (line) { g.winningLine = line; finish(g, 'completed', p); } else g.turn = 1 - p;
  } else fail(400, 'Неизвестный ход');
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
      playerIds: [req.user.id], turn: 0, winner: null, resigned: null, result: null, finishReason: null, cells: [],
      winningLine: [], undoRequest: null, createdAt: S.now(), updatedAt: S.now() };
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
