// Stand-in for the app's backend, for tests and local runs (not the real server).
// Backgammon, both variants. `points` holds 24 signed counts (point n at index n-1, player 0 positive, player 1
// negative). Each player moves from their own point 24 down to 1 and bears off below 1; player 0's own numbering is
// the board's, player 1's is 25-n in the short game and the board turned by 12 in the long one.
//   short: standard backgammon, a lone checker is hit to the bar (from 0) and re-enters first.
//   long:  long nardy, no hitting, no landing on the opponent, one checker off the head a turn (two on a first
//          6-6, 4-4 or 3-3), no block of six unless an opponent checker is already past it.
// Both: the dice are used as fully as possible, and the larger die when only one can be.
'use strict';
const crypto = require('crypto');

const sign = (p) => (p === 0 ? 1 : -1);

function make(short) {
  const toBoard = (p, q) => (p === 0 ? q : short ? 25 - q : ((q + 11) % 24) + 1);
  const own = (s, p, q) => Math.max(0, sign(p) * s.points[toBoard(p, q) - 1]);
  const opp = (s, p, q) => Math.max(0, -sign(p) * s.points[toBoard(p, q) - 1]);

  function create() {
    const points = Array(24).fill(0);
    const put = (p, q, n) => { points[toBoard(p, q) - 1] += sign(p) * n; };
    for (const p of [0, 1]) {
      if (short) { put(p, 24, 2); put(p, 13, 5); put(p, 8, 3); put(p, 6, 5); } else put(p, 24, 15);
    }
    return { points, bar: [0, 0], borneOff: [0, 0], turn: 0, phase: 'roll', remainingDice: [], lastRoll: null,
      headMoves: 0, turnsTaken: [0, 0], result: null };
  }

  /** An opponent checker has gone past the six own points ending at q (long game). */
  function blockAllowed(s, p, low) {
    const o = 1 - p;
    const oppQ = (q) => { const l = toBoard(p, q); for (let x = 1; x <= 24; x++) if (toBoard(o, x) === l) return x; return 0; };
    const limit = Math.min(...[0, 1, 2, 3, 4, 5].map((i) => oppQ(low + i)));
    for (let x = 1; x < limit; x++) if (own(s, o, x) > 0) return true;
    return false;
  }
  function hasBlock(s, p) {
    for (let low = 1; low <= 19; low++) if ([0, 1, 2, 3, 4, 5].every((i) => own(s, p, low + i) > 0) && !blockAllowed(s, p, low)) return true;
    return false;
  }

  /** Single moves with one die: {from, to, die} in board numbers (from 0 = bar, to null = off). */
  function singles(s, p, die) {
    const out = [];
    const land = (q) => (short ? opp(s, p, q) < 2 : opp(s, p, q) === 0);
    if (short && s.bar[p] > 0) {
      if (land(25 - die)) out.push({ from: 0, to: toBoard(p, 25 - die), die, q: 25, tq: 25 - die });
      return out;
    }
    const allHome = s.bar[p] === 0 && [...Array(18)].every((_, i) => own(s, p, 7 + i) === 0);
    for (let q = 24; q >= 1; q--) {
      if (!own(s, p, q)) continue;
      if (!short && q === 24) {
        const firstDouble = s.turnsTaken[p] === 0 && s.lastRoll && s.lastRoll.dice[0] === s.lastRoll.dice[1] && [6, 4, 3].includes(die);
        if (s.headMoves >= (firstDouble ? 2 : 1)) continue;
      }
      const t = q - die;
      if (t >= 1) {
        if (land(t)) out.push({ from: toBoard(p, q), to: toBoard(p, t), die, q, tq: t });
      } else if (allHome && (t === 0 || ![...Array(6 - q)].some((_, i) => own(s, p, q + 1 + i) > 0))) {
        out.push({ from: toBoard(p, q), to: null, die, q, tq: 0 });
      }
    }
    return short ? out : out.filter((m) => !hasBlock(after(s, p, m), p));
  }

  function after(s, p, m) {
    const n = { ...s, points: s.points.slice(), bar: s.bar.slice(), borneOff: s.borneOff.slice() };
    if (m.from === 0) n.bar[p] -= 1; else n.points[m.from - 1] -= sign(p);
    if (m.q === 24 && !short) n.headMoves = s.headMoves + 1;
    if (m.to === null) n.borneOff[p] += 1;
    else {
      if (n.points[m.to - 1] === -sign(p)) { n.points[m.to - 1] = 0; n.bar[1 - p] += 1; }
      n.points[m.to - 1] += sign(p);
    }
    return n;
  }

  /** The most dice any order of play can use from here (memo: positions already counted). */
  function most(s, p, dice, memo) {
    if (!dice.length) return 0;
    const k = `${s.points}|${s.bar}|${s.borneOff}|${s.headMoves}|${dice}`;
    if (memo.has(k)) return memo.get(k);
    let n = 0;
    for (const d of new Set(dice)) {
      const rest = dice.slice();
      rest.splice(rest.indexOf(d), 1);
      for (const m of singles(s, p, d)) n = Math.max(n, 1 + most(after(s, p, m), p, rest, memo));
      if (n === dice.length) break;
    }
    memo.set(k, n);
    return n;
  }
  function best(s, p, dice) {
    const memo = new Map();
    const top = most(s, p, dice, memo);
    const firsts = [];
    for (const d of new Set(dice)) {
      const rest = dice.slice();
      rest.splice(rest.indexOf(d), 1);
      for (const m of singles(s, p, d)) if (1 + most(after(s, p, m), p, rest, memo) === top) firsts.push(m);
    }
    return { most: top, firsts };
  }

  function legal(s) {
    if (s.phase !== 'move' || s.result) return [];
    const p = s.turn;
    const { most, firsts } = best(s, p, s.remainingDice);
    let moves = firsts;
    if (most === 1 && s.remainingDice.length === 2 && s.remainingDice[0] !== s.remainingDice[1]) {
      const high = moves.filter((m) => m.die === Math.max(...s.remainingDice));
      if (high.length) moves = high;
    }
    const seen = new Set();
    return moves.filter((m) => { const k = `${m.from}:${m.to}:${m.die}`; if (seen.has(k)) return false; seen.add(k); return true; });
  }

  function view(s) {
    return { points: s.points, bar: s.bar, borneOff: s.borneOff, dice: s.lastRoll ? s.lastRoll.dice : [],
      remainingDice: s.remainingDice, phase: s.result ? 'finished' : s.phase, lastRoll: s.lastRoll,
      legalMoves: legal(s).map(({ from, to, die }) => ({ from, to, die })), result: s.result };
  }

  function endTurn(s) {
    s.turnsTaken[s.turn] += 1;
    s.turn = 1 - s.turn;
    s.phase = 'roll';
    s.remainingDice = [];
    s.headMoves = 0;
  }

  function play(s, p, move) {
    if (s.turn !== p) return { error: 'Сейчас не ваш ход' };
    if (move.type === 'roll') {
      if (s.phase !== 'roll') return { error: 'Кости уже брошены' };
      const d = [crypto.randomInt(1, 7), crypto.randomInt(1, 7)];
      s.lastRoll = { dice: d, playerIndex: p, passed: false };
      s.remainingDice = d[0] === d[1] ? [d[0], d[0], d[0], d[0]] : d;
      s.phase = 'move';
      if (!legal(s).length) { s.lastRoll.passed = true; endTurn(s); }
      return null;
    }
    if (s.phase !== 'move') return { error: 'Сначала бросьте кости' };
    const to = move.to == null ? null : Number(move.to);
    const m = legal(s).find((x) => x.from === Number(move.from) && x.to === to && x.die === Number(move.die));
    if (!m) return { error: 'Недопустимый ход' };
    Object.assign(s, after(s, p, m));
    s.remainingDice.splice(s.remainingDice.indexOf(m.die), 1);
    if (s.borneOff[p] === 15) { s.result = 'borne_off'; return { winner: p, reason: 'borne_off' }; }
    if (!s.remainingDice.length || !legal(s).length) endTurn(s);
    return null;
  }

  return { create, view, play };
}

module.exports = { long: make(false), short: make(true) };
