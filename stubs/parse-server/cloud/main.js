// Cloud code standing in for the app's hosted Parse backend functions, written from the app's
// callers: getNextWorkout (StartFragment -> WorkoutItem.fromString), getResultImage, saveFileEncrypted.
const crypto = require('crypto');

// Level id - 1 -> [primary colour, secondary colour, name]; the app knows levels 1..11.
const LEVELS = [
  ['#45ddae', '#8f61a3', 'Starter'], ['#4fc3f7', '#5c6bc0', 'Walker'], ['#29b6f6', '#ab47bc', 'Jogger'],
  ['#66bb6a', '#26a69a', 'Strider'], ['#9ccc65', '#ef6c00', 'Pacer'], ['#ffca28', '#d84315', 'Runner'],
  ['#ffa726', '#6d4c41', 'Racer'], ['#ff7043', '#3949ab', 'Sprinter'], ['#ec407a', '#00897b', 'Marathoner'],
  ['#ab47bc', '#fdd835', 'Champion'], ['#e53935', '#212121', 'Legend'],
];
const LEVEL_STEP = 250; // level n+1 needs a score of LEVEL_STEP * n(n+1)/2
const DAY = 24 * 3600 * 1000;

// The caller's workouts and level; the score is the user's field or the sum over the workouts.
async function progress(user) {
  const workouts = await new Parse.Query('Workout').equalTo('user', user).limit(10000)
    .find({ useMasterKey: true });
  await user.fetch({ useMasterKey: true });
  const earned = workouts.reduce((s, w) => s + (w.get('score') || 0) + (w.get('bonusScore') || 0), 0);
  const score = Math.max(user.get('score') || 0, earned);
  let level = 1;
  while (level < 11 && score >= LEVEL_STEP * level * (level + 1) / 2) level++;
  level = Math.max(level, Math.min(11, 1 + Math.floor(workouts.length / 4)));
  return { done: workouts.length, level };
}

const say = s => (s % 60 ? `${s} seconds` : `${s / 60} minute${s === 60 ? '' : 's'}`);
const cue = (ms, text, vibrate, sound) => ({ timestamp: String(ms), text, vibrate, sound });
const task = (type, s, hearts, audioFeedback) =>
  ({ type, duration: String(s * 1000), hearts, audioFeedback });

// Each workout done lengthens the runs by 30 s (up to 10 min) and shortens the walks (down to 1 min).
function plan(done) {
  const run = Math.min(60 + 30 * done, 600), walk = Math.max(60, 120 - 10 * done);
  const reps = Math.max(2, Math.min(8, Math.round(1200 / (run + walk))));
  const activities = [task('walk', 300, 0, [cue(0, 'Warm up with a brisk walk', 'short')])];
  for (let i = 1; i <= reps; i++) {
    activities.push(task('run', run, 1, [cue(0, `Run for ${say(run)}`, 'short'),
      cue(run * 500, 'Halfway there'), cue(run * 1000, '', 'interval_done', 'interval_done')]));
    const last = i === reps, w = last ? 300 : walk;
    activities.push(task('walk', w, 0, [cue(0, last ? 'Cool down with a walk' : 'Walk and recover', 'short'),
      ...(last ? [cue(w * 1000, 'Workout done', 'workout_done', 'workout_done')] : [])]));
  }
  const bonus = Math.max(30, run / 2);
  const extraActivities = [task('run', bonus, 2, [cue(0, `Bonus: run for ${say(bonus)}`, 'short'),
    cue(bonus * 1000, 'Bonus done', 'target_done', 'target_done')])];
  return { runningDuration: String(reps * run * 1000), activities, extraActivities };
}

Parse.Cloud.define('getNextWorkout', async ({ user }) => {
  const { done, level } = await progress(user);
  const [color, secColor, name] = LEVELS[level - 1];
  const config = await Parse.Config.get({ useMasterKey: true });
  const timestamp = Date.now();
  return JSON.stringify({
    type: 'run', ...plan(done), previousWorkouts: done, timestamp,
    expire: timestamp + (config.get('workoutExpiryTime') || DAY),
    level: { id: level, color, secColor, name, message: `You reached level ${level}: ${name}!`, button: 'I am awesome' },
  });
}, { requireUser: true });

// A picture in the colour of the level the caller has reached, served by index.js.
Parse.Cloud.define('getResultImage', async ({ user }) => {
  const { level } = await progress(user);
  return `${Parse.serverURL.replace(/\/parse\/?$/, '')}/images/${LEVELS[level - 1][0].slice(1)}.gif`;
}, { requireUser: true });

// Stores the route JSON AES-256-GCM encrypted (iv | ciphertext | tag) as a Parse file; returns its URL.
Parse.Cloud.define('saveFileEncrypted', async ({ params }) => {
  if (typeof params.route !== 'string' || !params.route) {
    throw new Parse.Error(Parse.Error.INVALID_JSON, 'route must be a non-empty string');
  }
  const key = crypto.createHash('sha256').update(process.env.ROUTE_KEY || 'ippo-local-route-key').digest();
  const iv = crypto.randomBytes(12);
  const cipher = crypto.createCipheriv('aes-256-gcm', key, iv);
  const data = Buffer.concat([iv, cipher.update(params.route, 'utf8'), cipher.final(), cipher.getAuthTag()]);
  const file = new Parse.File('route.bin', { base64: data.toString('base64') }, 'application/octet-stream');
  await file.save({ useMasterKey: true });
  return file.url();
}, { requireUser: true });
