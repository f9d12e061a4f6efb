// Stand-in for the app's backend, for tests and local runs (not the real server).
// Russian checkers: 8x8, squares 0..63 with 0 = a8; white (player 0, "w") starts at the bottom and moves first.
// Men step forward and capture both ways, kings fly, capture is compulsory and continues to the end, a man that
// reaches the far row during a capture goes on as a king, captured pieces leave the board when the move ends.
'use strict';

const DIRS = [[-1, -1], [-1, 1], [1, -1], [1, 1]];
const side = (p) => (p === 0 ? 'w' : 'b');
const on = (r, c) => r >= 0 && r < 8 && c >= 0 && c < 8;
const KING_PLIES = 30; // 15 moves each by kings only, with no capture: a draw

function create() {
  const squares = Array(64).fill(null);
  for (let r = 0; r < 8; r++) for (let c = 0; c < 8; c++) {
    if ((r + c) % 2 === 1 && r < 3) squares[r * 8 + c] = 'bm';
    if ((r + c) % 2 === 1 && r > 4) squares[r * 8 + c] = 'wm';
  }
  return { squares, turn: 0, kingPlies: 0, lastMove: null, result: null };
}

/** Capture chains from sq: [{path, captured, king}]. */
function chains(sq, board, me, king, path, captured) {
  const out = [];
  const r0 = Math.floor(sq / 8), c0 = sq % 8;
  for (const [dr, dc] of DIRS) {
    let r = r0 + dr, c = c0 + dc;
    if (king) while (on(r, c) && board[r * 8 + c] === null) { r += dr; c += dc; }
    if (!on(r, c)) continue;
    const victim = r * 8 + c;
    const piece = board[victim];
    if (!piece || piece[0] === me || captured.includes(victim)) continue;
    const landings = [];
    for (let lr = r + dr, lc = c + dc; on(lr, lc) && board[lr * 8 + lc] === null; lr += dr, lc += dc) {
      landings.push(lr * 8 + lc);
      if (!king) break;
    }
    const further = [];
    for (const to of landings) {
      const crowned = king || (me === 'w' ? to < 8 : to >= 56);
      const next = chains(to, board, me, crowned, [...path, to], [...captured, victim]);
      further.push(next.length ? next : [{ path: [...path, to], captured: [...captured, victim], king: crowned }]);
    }
    // A king that can go on capturing from some landing squares must land on one of those.
    const continuing = further.filter((f) => f[0].captured.length > captured.length + 1);
    for (const f of continuing.length ? continuing : further) out.push(...f);
  }
  return out;
}

function legal(s) {
  const me = side(s.turn);
  const board = s.squares;
  const caps = [], steps = [];
  for (let sq = 0; sq < 64; sq++) {
    const piece = board[sq];
    if (!piece || piece[0] !== me) continue;
    const king = piece[1] === 'k';
    const origin = board.slice();
    origin[sq] = null;
    caps.push(...chains(sq, origin, me, king, [sq], []));
    const r0 = Math.floor(sq / 8), c0 = sq % 8;
    for (const [dr, dc] of DIRS) {
      if (!king && dr !== (me === 'w' ? -1 : 1)) continue;
      for (let r = r0 + dr, c = c0 + dc; on(r, c) && board[r * 8 + c] === null; r += dr, c += dc) {
        const to = r * 8 + c;
        steps.push({ path: [sq, to], captured: [], king: king || (me === 'w' ? to < 8 : to >= 56) });
        if (!king) break;
      }
    }
  }
  return caps.length ? caps : steps;
}

function view(s) {
  return { squares: s.squares, legalMoves: s.result ? [] : legal(s).map((m) => ({ path: m.path })), lastMove: s.lastMove, result: s.result };
}

/** Plays move for player p; returns null, or {winner, reason} when the game ends. */
function play(s, p, move) {
  if (s.turn !== p) return { error: 'Сейчас не ваш ход' };
  const path = Array.isArray(move.path) ? move.path.map(Number) : [];
  const m = legal(s).find((x) => x.path.length === path.length && x.path.every((v, i) => v === path[i]));
  if (!m) return { error: 'Недопустимый ход' };
  const from = path[0], to = path[path.length - 1];
  const wasKing = s.squares[from][1] === 'k';
  s.squares[to] = side(p) + (m.king ? 'k' : 'm');
  if (from !== to) s.squares[from] = null;
  for (const v of m.captured) s.squares[v] = null;
  s.kingPlies = wasKing && !m.captured.length ? s.kingPlies + 1 : 0;
  s.lastMove = { path };
  s.turn = 1 - p;
  const opp = side(s.turn);
  if (!s.squares.some((x) => x && x[0] === opp)) return finish(s, p, 'no_pieces');
  if (!legal(s).length) return finish(s, p, 'no_legal_moves');
  if (s.kingPlies >= KING_PLIES) return finish(s, null, 'king_move_limit');
  return null;
}
function finish(s, winner, reason) { s.result = reason; return { winner, reason }; }

module.exports = { create, view, play };
