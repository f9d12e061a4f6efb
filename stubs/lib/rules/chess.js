// Stand-in for the app's backend, for tests and local runs (not the real server).
// Chess: squares 0..63 with 0 = a8, pieces "w"/"b" + "pnbrqk"; white is player 0. Castling, en passant, promotion,
// check, mate, stalemate, insufficient material, threefold repetition and the fifty-move rule.
'use strict';

const KNIGHT = [[-2, -1], [-2, 1], [-1, -2], [-1, 2], [1, -2], [1, 2], [2, -1], [2, 1]];
const KING = [[-1, -1], [-1, 0], [-1, 1], [0, -1], [0, 1], [1, -1], [1, 0], [1, 1]];
const ROOK = [[-1, 0], [1, 0], [0, -1], [0, 1]];
const BISHOP = [[-1, -1], [-1, 1], [1, -1], [1, 1]];
const on = (r, c) => r >= 0 && r < 8 && c >= 0 && c < 8;
const side = (p) => (p === 0 ? 'w' : 'b');

function create() {
  const back = ['r', 'n', 'b', 'q', 'k', 'b', 'n', 'r'];
  const squares = Array(64).fill(null);
  for (let c = 0; c < 8; c++) {
    squares[c] = 'b' + back[c]; squares[8 + c] = 'bp';
    squares[48 + c] = 'wp'; squares[56 + c] = 'w' + back[c];
  }
  const s = { squares, turn: 0, castling: 'KQkq', ep: null, halfmove: 0, seen: {}, lastMove: null, result: null };
  s.seen[key(s)] = 1;
  return s;
}
const key = (s) => s.squares.map((x) => x || '.').join('') + s.turn + s.castling + (s.ep ?? '-');

/** Whether square sq is attacked by side `by` on board b. */
function attacked(b, sq, by) {
  const r = Math.floor(sq / 8), c = sq % 8;
  const at = (rr, cc) => (on(rr, cc) ? b[rr * 8 + cc] : undefined);
  const pawnRow = by === 'w' ? r + 1 : r - 1;
  if (at(pawnRow, c - 1) === by + 'p' || at(pawnRow, c + 1) === by + 'p') return true;
  if (KNIGHT.some(([dr, dc]) => at(r + dr, c + dc) === by + 'n')) return true;
  if (KING.some(([dr, dc]) => at(r + dr, c + dc) === by + 'k')) return true;
  for (const [dirs, kinds] of [[ROOK, 'rq'], [BISHOP, 'bq']]) {
    for (const [dr, dc] of dirs) {
      let rr = r + dr, cc = c + dc;
      while (on(rr, cc) && !b[rr * 8 + cc]) { rr += dr; cc += dc; }
      const x = at(rr, cc);
      if (x && x[0] === by && kinds.includes(x[1])) return true;
    }
  }
  return false;
}
const inCheck = (b, me) => attacked(b, b.indexOf(me + 'k'), me === 'w' ? 'b' : 'w');

function pseudo(s) {
  const me = side(s.turn), them = me === 'w' ? 'b' : 'w';
  const b = s.squares;
  const out = [];
  const add = (from, to, extra = {}) => {
    const r = Math.floor(to / 8);
    if (b[from][1] === 'p' && (r === 0 || r === 7)) for (const promotion of 'qrbn') out.push({ from, to, promotion, ...extra });
    else out.push({ from, to, promotion: null, ...extra });
  };
  for (let from = 0; from < 64; from++) {
    const x = b[from];
    if (!x || x[0] !== me) continue;
    const r = Math.floor(from / 8), c = from % 8;
    const free = (rr, cc) => on(rr, cc) && !b[rr * 8 + cc];
    const enemy = (rr, cc) => on(rr, cc) && b[rr * 8 + cc] && b[rr * 8 + cc][0] === them;
    if (x[1] === 'p') {
      const d = me === 'w' ? -1 : 1;
      if (free(r + d, c)) {
        add(from, (r + d) * 8 + c);
        if (r === (me === 'w' ? 6 : 1) && free(r + 2 * d, c)) out.push({ from, to: (r + 2 * d) * 8 + c, promotion: null, double: true });
      }
      for (const dc of [-1, 1]) {
        if (enemy(r + d, c + dc)) add(from, (r + d) * 8 + c + dc);
        else if (on(r + d, c + dc) && (r + d) * 8 + c + dc === s.ep) out.push({ from, to: s.ep, promotion: null, enPassant: true });
      }
      continue;
    }
    const slide = { r: ROOK, b: BISHOP, q: [...ROOK, ...BISHOP] }[x[1]];
    const jumps = { n: KNIGHT, k: KING }[x[1]];
    for (const [dr, dc] of slide || jumps) {
      let rr = r + dr, cc = c + dc;
      while (on(rr, cc)) {
        if (free(rr, cc) || enemy(rr, cc)) add(from, rr * 8 + cc);
        if (!free(rr, cc) || jumps) break;
        rr += dr; cc += dc;
      }
    }
    if (x[1] === 'k' && !inCheck(b, me)) {
      const row = me === 'w' ? 56 : 0;
      const [k, q] = me === 'w' ? ['K', 'Q'] : ['k', 'q'];
      if (s.castling.includes(k) && !b[row + 5] && !b[row + 6] && !attacked(b, row + 5, them)) out.push({ from, to: row + 6, promotion: null, castle: row + 7 });
      if (s.castling.includes(q) && !b[row + 1] && !b[row + 2] && !b[row + 3] && !attacked(b, row + 3, them)) out.push({ from, to: row + 2, promotion: null, castle: row });
    }
  }
  return out;
}

function apply(s, m) {
  const b = s.squares.slice();
  const piece = b[m.from];
  const me = piece[0];
  b[m.to] = m.promotion ? me + m.promotion : piece;
  b[m.from] = null;
  if (m.enPassant) b[m.to + (me === 'w' ? 8 : -8)] = null;
  if (m.castle !== undefined) { b[m.to + (m.to > m.from ? -1 : 1)] = b[m.castle]; b[m.castle] = null; }
  return b;
}
const legal = (s) => pseudo(s).filter((m) => !inCheck(apply(s, m), side(s.turn)));

function insufficient(b) {
  const rest = b.filter((x) => x && x[1] !== 'k');
  if (!rest.length) return true;
  if (rest.length === 1 && 'bn'.includes(rest[0][1])) return true;
  const bishops = b.map((x, i) => (x && x[1] === 'b' ? (Math.floor(i / 8) + i % 8) % 2 : null)).filter((x) => x !== null);
  return rest.every((x) => x[1] === 'b') && new Set(bishops).size === 1;
}

function view(s) {
  return { squares: s.squares, inCheck: inCheck(s.squares, side(s.turn)), lastMove: s.lastMove, result: s.result,
    legalMoves: s.result ? [] : legal(s).map(({ from, to, promotion }) => (promotion ? { from, to, promotion } : { from, to })) };
}

function play(s, p, move) {
  if (s.turn !== p) return { error: 'Сейчас не ваш ход' };
  const promotion = move.promotion == null ? null : String(move.promotion);
  const m = legal(s).find((x) => x.from === Number(move.from) && x.to === Number(move.to) && x.promotion === promotion);
  if (!m) return { error: 'Недопустимый ход' };
  const moved = s.squares[m.from];
  const capture = !!s.squares[m.to] || m.enPassant;
  s.squares = apply(s, m);
  // Castling rights go when the king or a rook moves, or a rook is taken on its corner.
  const lose = { 60: 'KQ', 56: 'Q', 63: 'K', 4: 'kq', 0: 'q', 7: 'k' };
  for (const sq of [m.from, m.to]) for (const ch of lose[sq] || '') s.castling = s.castling.replace(ch, '');
  s.ep = m.double ? (m.from + m.to) / 2 : null;
  s.halfmove = moved[1] === 'p' || capture ? 0 : s.halfmove + 1;
  s.lastMove = { from: m.from, to: m.to };
  s.turn = 1 - p;
  const k = key(s);
  s.seen[k] = (s.seen[k] || 0) + 1;
  if (!legal(s).length) {
    if (inCheck(s.squares, side(s.turn))) return end(s, p, 'checkmate');
    return end(s, null, 'stalemate');
  }
  if (insufficient(s.squares)) return end(s, null, 'insufficient_material');
  if (s.seen[k] >= 3) return end(s, null, 'threefold_repetition');
  if (s.halfmove >= 100) return end(s, null, 'fifty_move_rule');
  return null;
}
function end(s, winner, reason) { s.result = reason; return { winner, reason }; }

module.exports = { create, view, play };
